/*
 * Bound Android service that takes operations through a binder stub, gives each a numeric string
 * id, and routes it by type to one of several single-threaded queues, each with its own handler
 * chain. onCreate builds and starts the queues, then notifies service hooks. onDestroy stops the
 * queues, then notifies the hooks again. A caller starts an operation and gets its id back at
 * once. It later registers a completion handler under that id, and the service searches every
 * queue for it.
 */
package com.sylaza.beluga.server;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.sylaza.beluga.app.GuiceUtil;
import com.sylaza.beluga.cache.CacheServiceHandler;
import com.sylaza.beluga.common.BelugaWakeLockManager;
import com.sylaza.beluga.contacts.MergedContactsServiceHandler;
import com.sylaza.beluga.contacts.PhoneContactsServiceHandler;
import com.sylaza.beluga.database.DbServiceHandler;
import com.sylaza.beluga.debug.BelugaSessionLog;
import com.sylaza.beluga.images.ImageSearchHandler;
import com.sylaza.beluga.location.LocationServiceHandler;
import com.sylaza.beluga.protocol.WebServiceHandler;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import roboguice.inject.ContextScope;
import roboguice.service.RoboService;

public class BelugaService extends RoboService {
	private static final String TAG = "BelugaService";

	private BelugaServiceStub belugaServiceStub;

    /**
     * Seeded with the current time in milliseconds and incremented once per operation, so a seed
     * of 1000 yields ids "1000", "1001" and so on in call order. getAndIncrement is atomic, so
     * concurrent binder calls never share an id.
     */
    private final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

	/**
	 * Holds every queue in creation order, for stopping in onDestroy and for completion-handler
	 * lookup. Copying the list and adding the on-demand image queue both lock on it.
	 */
	private final List<BelugaServiceQueue> allQueues = Lists.newArrayList();

	@Inject
	private ContextScope contextScope;

	@Inject
	private PreProcessingServiceHandler preProcessingServiceHandler;

	@Inject
	private CacheServiceHandler cacheServiceHandler;

	@Inject
	private DbServiceHandler dbServiceHandler;

	@Inject
	private WebServiceHandler webServiceHandler;

	@Inject
	private PhoneContactsServiceHandler phoneContactsServiceHandler;

	@Inject
	private MergedContactsServiceHandler mergedContactsServiceHandler;

	@Inject
	private LocationServiceHandler locationServiceHandler;

	@Inject
	private ImageSearchHandler imageSearchHandler;

	@Inject
	private BelugaWakeLockManager belugaWakeLockManager;

	@Inject
	private BelugaSessionLog belugaSessionLog;

	@Inject
	private List<BelugaServiceHook> hooksForService;

	@Inject
	private List<BelugaServiceQueueHook> hooksForPodOperationsQueue;

	private BelugaServiceQueue queueForPodOperations;
	private BelugaServiceQueue queueForLocationOperations;
	private BelugaServiceQueue queueForBelugaContactOperations;
	private BelugaServiceQueue queueForPhoneContactOperations;
	private BelugaServiceQueue queueForMergedContactOperations;
	private BelugaServiceQueue queueForImageSearches;
	private BelugaServiceQueue queueForDebugFileUploads;

	@Override
	public void onCreate() {
		super.onCreate();

		// The stub must exist before the handlers are given it and before hooks are told the
		// service started.
		belugaServiceStub = new BelugaServiceStub();

		preProcessingServiceHandler.setBelugaService(belugaServiceStub);
		mergedContactsServiceHandler.setBelugaService(belugaServiceStub);

		// Any type not matched in startOperation lands here. Each filter either answers or calls
		// the next link. The TerminatingHandler at the end throws, and the queue turns that into
		// an error result.
		queueForPodOperations = new BelugaServiceQueue(
				this,
				contextScope,
				belugaSessionLog,
				"Pods",
				new FilterChainLink(preProcessingServiceHandler,
								new FilterChainLink(cacheServiceHandler,
								new FilterChainLink(dbServiceHandler,
								new FilterChainLink(webServiceHandler,
										new TerminatingHandler())))),
				hooksForPodOperationsQueue);
		allQueues.add(queueForPodOperations);

		queueForLocationOperations = new BelugaServiceQueue(
				this,
				contextScope,
				belugaSessionLog,
				"Location",
				locationServiceHandler,
				Collections.<BelugaServiceQueueHook>emptyList());
		allQueues.add(queueForLocationOperations);

		// Uses the same filters as the pod queue, but contact operations run on their own thread
		// and never wait behind pod operations.
		queueForBelugaContactOperations = new BelugaServiceQueue(
				this,
				contextScope,
				belugaSessionLog,
				"BelugaContacts",
				new FilterChainLink(preProcessingServiceHandler,
						new FilterChainLink(cacheServiceHandler,
						new FilterChainLink(dbServiceHandler,
						new FilterChainLink(webServiceHandler,
								new TerminatingHandler())))),
				Collections.<BelugaServiceQueueHook>emptyList());
		allQueues.add(queueForBelugaContactOperations);

		queueForPhoneContactOperations = new BelugaServiceQueue(
				this,
				contextScope,
				belugaSessionLog,
				"PhoneContacts",
				phoneContactsServiceHandler,
				Collections.<BelugaServiceQueueHook>emptyList());
		allQueues.add(queueForPhoneContactOperations);

		// Only the cache filter sits in front of the merged contacts handler, which ends this
		// chain itself.
		queueForMergedContactOperations = new BelugaServiceQueue(
				this,
				contextScope,
				belugaSessionLog,
				"MergeContacts",
				new FilterChainLink(cacheServiceHandler,
						mergedContactsServiceHandler),
				Collections.<BelugaServiceQueueHook>emptyList());
		allQueues.add(queueForMergedContactOperations);

		// queueForImageSearches is started on demand later

		queueForDebugFileUploads = new BelugaServiceQueue(
				this,
				contextScope,
				belugaSessionLog,
				"DebugFileUpload",
				new FilterChainLink(webServiceHandler,
						new TerminatingHandler()),
				Collections.<BelugaServiceQueueHook>emptyList());
		allQueues.add(queueForDebugFileUploads);

		// Queues start only after all are built, so each has its thread before the service hooks
		// run below.
		for (BelugaServiceQueue allQueue : allQueues) {
			allQueue.start();
		}

		for (BelugaServiceHook hook : hooksForService) {
			hook.serviceStarted(belugaServiceStub);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Once a queue's thread quits, operations still waiting in it are no longer processed.
		for (BelugaServiceQueue allQueue : allQueues) {
			allQueue.stop();
		}

		for (BelugaServiceHook hook : hooksForService) {
			hook.serviceStopped(belugaServiceStub);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return belugaServiceStub;
	}

	/**
	 * Returning true asks Android to call onRebind when a client binds again after all clients had
	 * unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	/**
	 * Runs on binder threads and returns the id before the operation runs. Example:
	 * "get_phone_contacts" goes to the PhoneContacts queue. "image_search" first creates the image
	 * queue if it is missing. Any type not listed goes to the pod queue.
	 */
	private String startOperation(String type, Bundle params) {
		String id = Long.toString(nextId.getAndIncrement());

		Operation operation = new Operation(id, type, params);

		if ("get_device_location".equals(type)) {
			queueForLocationOperations.addOperation(operation);
		} else if ("get_phone_contacts".equals(type)) {
			queueForPhoneContactOperations.addOperation(operation);
		} else if ("get_merged_contacts".equals(type)) {
			queueForMergedContactOperations.addOperation(operation);
		} else if ("get_beluga_contacts".equals(type)
				|| "set_beluga_contacts".equals(type)
				|| "get_all_beluga_contacts".equals(type)) {
			queueForBelugaContactOperations.addOperation(operation);
		} else if ("debug_trace_upload".equals(type)) {
			queueForDebugFileUploads.addOperation(operation);
		} else if ("image_search".equals(type)) {
			ensureImageQueue();
			queueForImageSearches.addOperation(operation);
		} else {
			queueForPodOperations.addOperation(operation);
		}

		return id;
	}

	/**
	 * Copies the list under its lock so that a concurrent image queue addition cannot disturb
	 * iteration. Returns true at the first queue that knows the id. Returns false when none does,
	 * for example after a queue has dropped a completed operation.
	 */
	private boolean registerCompletionHandler(String id,
			ICompletionHandler completionHandler) {
		List<BelugaServiceQueue> queues;
		synchronized (allQueues) {
			queues = Lists.newArrayList(allQueues);
		}
		for (BelugaServiceQueue queue : queues) {
			boolean foundIt = queue.registerCompletionHandlerInternal(id,
					completionHandler);
			if (foundIt)
				return true;
		}

		return false;
	}

	/**
	 * The null check and the creation both happen under the allQueues lock, so two concurrent
	 * image searches still create and start only one queue.
	 */
	private void ensureImageQueue() {
		synchronized (allQueues) {
			if (null == queueForImageSearches) {
				queueForImageSearches = new BelugaServiceQueue(
						this,
						contextScope,
						belugaSessionLog,
						"ImageSearches",
						imageSearchHandler,
						Collections.<BelugaServiceQueueHook> emptyList());
				allQueues.add(queueForImageSearches);
				queueForImageSearches.start();
			}
		}
	}

	private class BelugaServiceStub extends IBelugaService.Stub {
		BelugaServiceStub() {
			GuiceUtil.injectMembers(getApplicationContext(), this);
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public String startOperation(String type, Bundle params)
				throws RemoteException {
			return BelugaService.this.startOperation(type, params);
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public boolean registerCompletionHandler(String id,
				ICompletionHandler completionHandler) {
			return BelugaService.this.registerCompletionHandler(id,
					completionHandler);
		}
	}

	/**
	 * Binds a Filter to the handler after it, so links nest into a chain. handleOperation hands
	 * the filter that next handler, and the filter decides whether to answer or delegate.
	 */
	private static class FilterChainLink implements BelugaServiceHandler {
		private final Filter filter;
		private final BelugaServiceHandler next;

		public FilterChainLink(Filter filter, BelugaServiceHandler next) {
			this.filter = filter;
			this.next = next;
		}

		@Override
		public OperationResult handleOperation(String type, Bundle params)
				throws Exception {
			return filter.handleOperation(type, params, next);
		}
	}

	/**
	 * Reaching this handler means no filter handled the type. It always throws, and the queue
	 * reports the exception as an error result.
	 */
	private static class TerminatingHandler implements BelugaServiceHandler {
		@Override
		public DeferredOperationResult handleOperation(String type,
				Bundle params) throws Exception {
			throw new IllegalStateException("Unhandled type: " + type);
		}
	}
}
