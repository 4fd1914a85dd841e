/*
 * Runs operations one at a time, in arrival order, on a dedicated handler thread, passing each
 * through a handler chain. Each result is kept so completion handlers can register before or after
 * the operation finishes. addOperation records the operation and posts a processing pass. The pass
 * keeps taking operations until the queue empties or one returns a deferred result. A deferred
 * result blocks the queue until its callback or errback fires on another thread. Finished
 * operations stay findable by id for at least 30 seconds.
 */
package com.sylaza.beluga.server;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.os.RemoteException;

import com.sylaza.beluga.async.Deferrable;
import com.sylaza.beluga.async.Deferred;
import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.debug.BelugaSessionLog;
import com.sylaza.beluga.debug.Tracer;
import com.sylaza.beluga.protocol.ErrorCodeUtil;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

import roboguice.inject.ContextScope;

@ThreadSafe
public class BelugaServiceQueue {
	private static final String TAG = "BelugaServiceQueue";

	/**
	 * Completed operations are kept at least this many milliseconds (30 s). Cleanup passes repeat
	 * every half of it (15 s) while any remain.
	 */
	private static final long TIME_TO_REMOVE = 30 * 1000L;

	private final Context context;

	private final ContextScope contextScope;

	private final BelugaSessionLog belugaSessionLog;

	@GuardedBy("this")
	private final LinkedList<Operation> queuedOperations;

	/**
	 * Kept in completion order, so the oldest end time is at the front; removeOldOperations stops
	 * at the first entry that is still too young.
	 */
	@GuardedBy("this")
	private final LinkedList<Operation> completedOperations;

	/**
	 * Maps ids to holders for operations that are waiting, running or completed and not yet
	 * cleaned up; registerCompletionHandlerInternal searches this map.
	 */
	@GuardedBy("this")
	private final Map<String, OperationHolder> operationsById;

	private final String queueName;

	private final BelugaServiceHandler filterChain;

	private final List<BelugaServiceQueueHook> queueHooks;

	private Handler handler;

	private HandlerThread handlerThread;

	/**
	 * While non-null, processQueue starts no further operation. It is cleared by the deferred's
	 * callback or errback.
	 */
	private OperationHolder currentDeferredOperationHolder;

	public BelugaServiceQueue(Context context, ContextScope contextScope,
			BelugaSessionLog belugaSessionLog, String queueName,
			BelugaServiceHandler filterChain,
			List<BelugaServiceQueueHook> queueHooks) {
		this.context = context;
		this.contextScope = contextScope;
		this.belugaSessionLog = belugaSessionLog;
		this.queuedOperations = Lists.newLinkedList();
		this.completedOperations = Lists.newLinkedList();
		this.operationsById = Maps.newHashMap();
		this.queueName = queueName;
		this.filterChain = filterChain;
		this.queueHooks = queueHooks;
	}

	/**
	 * Hook init is posted first, so on the new thread it runs before any processing pass posted
	 * later.
	 */
	void start() {
		String name = "BelugaServiceQueue - " + queueName;
		handlerThread = new HandlerThread(name);
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());

		handler.post(new Runnable() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				for (BelugaServiceQueueHook hook : queueHooks) {
					hook.init();
				}
			}
		});
	}

	/**
	 * Nulling the handler makes later processQueueOnHandler calls do nothing. Operations added
	 * after this are stored but never run.
	 */
	void stop() {
		if (null != handlerThread) {
			handlerThread.quit();
			handlerThread = null;
		}

		handler = null;
	}

	/**
	 * Called from binder threads. The holder is registered under the same lock as the queue entry,
	 * so a completion handler can be registered as soon as startOperation returns the id.
	 */
	void addOperation(Operation operation) {
		synchronized (this) {
			queuedOperations.add(operation);
			operationsById.put(operation.getId(),
					new OperationHolder(operation));
		}

		for (BelugaServiceQueueHook hook : queueHooks) {
			hook.onOperationQueued(operation);
		}

		processQueueOnHandler(0L);
	}

	/**
	 * Reads the handler once into a local, so a concurrent stop cannot null it between the check
	 * and the post.
	 */
	private void processQueueOnHandler(long delayMillisecond) {
		Handler currentHandler = handler;
		if (null == currentHandler) {
			return;
		}
		currentHandler.postDelayed(new Runnable() {
			@SuppressWarnings("synthetic-access")
			@Override
			public void run() {
				processQueue();
			}
		}, delayMillisecond);
	}

	/**
	 * Runs on the queue thread. Each iteration runs one operation. The loop ends when the queue is
	 * empty or an operation is deferred. While a deferral is pending, a pass does only cleanup.
	 */
	private void processQueue() {
		while (null == currentDeferredOperationHolder) {
			final OperationHolder operationHolder;
			final Operation operation;
			synchronized (this) {
				if (queuedOperations.isEmpty()) {
					for (BelugaServiceQueueHook hook : queueHooks) {
						hook.onQueueEmpty();
					}
					break;
				}

				operation = queuedOperations.removeFirst();
				operationHolder = operationsById.get(operation.getId());

				if (operationHolder == null) {
					BLog.w(TAG, "No holder for queued operation!");
					continue;
				}

				operationHolder.startTime = System.currentTimeMillis();
			}

			// Each operation gets a fresh trace, which the finally block stops, logs and clears
			// even when the chain throws.
			Tracer.initCurrentTrace(5L);
			Tracer t = Tracer
					.startTracer("BelugaService (" + operation.getType()
							+ ")");

			// The context scope is entered around the chain call and always exited in finally.
			contextScope.enter(context);
			try {
				OperationResult operationResult = filterChain.handleOperation(
						operation.getType(), operation.getParams());

				// A deferred result leaves the operation open and ends the loop; any other result
				// completes it at once.
				if (operationResult instanceof DeferredOperationResult) {
					DeferredOperationResult deferredOperationResult = (DeferredOperationResult) operationResult;
					operationDeferred(operationHolder,
							deferredOperationResult.getDeferred());
				} else {
					operationDone(operationHolder, operationResult);
				}
			} catch (Throwable throwable) {
				BLog.w(TAG, "Exception during service", throwable);
				// Every throwable, the terminating handler's included, becomes an error result, so
				// the operation still completes and the loop moves on. An
				// ExceptionWithExtraParcelable also passes its parcelable into the error.
				OperationResult operationResult;
				if (throwable instanceof ExceptionWithExtraParcelable) {
					ExceptionWithExtraParcelable ex = (ExceptionWithExtraParcelable) throwable;
					Parcelable extraData = ex.getParcelable();
					operationResult = OperationResult.forError(
							ErrorCodeUtil.forException(throwable), extraData);
				} else {
					operationResult = OperationResult.forError(ErrorCodeUtil
							.forException(throwable));
				}

				belugaSessionLog.reportException(
						"BELUGA_SERVICE_EXCEPTION", throwable);

				operationDone(operationHolder, operationResult);
			} finally {
				contextScope.exit(context);
				t.stop(0L);
				BLog.v(TAG,
						"Thread trace:\n" + Tracer.getFormattedThreadTrace());
				Tracer.clearCurrentTrace();
			}
		}

		// Runs after every pass, including passes posted only for cleanup.
		removeOldOperations();
	}

	private synchronized void removeOldOperations() {
		long now = System.currentTimeMillis();
		Iterator<Operation> i = completedOperations.iterator();
		while (i.hasNext()) {
			Operation operation = i.next();

			OperationHolder operationHolder = operationsById.get(operation
					.getId());
			if (operationHolder == null) {
				BLog.w(TAG, "No holder for recently completed operation!");
				i.remove();
				continue;
			}

			// Example: with an endTime of 10,000 and now at 40,001, the difference 30,001 exceeds
			// 30,000, so the entry leaves both collections. At exactly 30,000 it stays.
			if (now - operationHolder.endTime > TIME_TO_REMOVE) {
				operationsById.remove(operation.getId());
				i.remove();
			} else {
				// since we go in order, we can finish the loop
				break;
			}
		}

		if (completedOperations.size() > 0) {
			// if there are any completions, do the queue again a while later
			processQueueOnHandler(TIME_TO_REMOVE / 2L);
		}
	}

	/**
	 * Each callback records the result, clears the blocking holder and posts a fresh pass so the
	 * queue resumes. The precondition rejects a callback running on the queue thread itself. The
	 * errback casts its argument to Exception and turns it into an error result.
	 */
	private void operationDeferred(final OperationHolder operationHolder,
			Deferred deferred) {
		operationHolder.deferred = deferred;
		currentDeferredOperationHolder = operationHolder;

		operationHolder.deferred.addCallback(new Deferrable() {
			@SuppressWarnings("synthetic-access")
			@Override
			public Object callDeferred(Object arg) {
				HandlerThread thread = handlerThread;
				Preconditions
						.checkState(null == thread || Thread.currentThread().getId() != thread
								.getThreadId());

				operationDone(operationHolder, (OperationResult) arg);
				currentDeferredOperationHolder = null;
				processQueueOnHandler(0L);
				return null;
			}
		});

		operationHolder.deferred.addErrback(new Deferrable() {
			@SuppressWarnings("synthetic-access")
			@Override
			public Object callDeferred(Object arg) {
				HandlerThread thread = handlerThread;
				Preconditions
						.checkState(null == thread || Thread.currentThread().getId() != thread
								.getThreadId());

				operationDone(operationHolder,
						OperationResult.forError(ErrorCodeUtil
								.forException((Exception) arg)));
				currentDeferredOperationHolder = null;
				processQueueOnHandler(0L);
				return null;
			}
		});
	}

	/**
	 * Shares the lock with registerCompletionHandlerInternal, so each handler is notified either
	 * here or at registration from the stored result. A RemoteException from one client does not
	 * stop the others being notified. Once the list is nulled, later registrations go through the
	 * stored result instead.
	 */
	private synchronized void operationDone(OperationHolder operationHolder,
			OperationResult operationResult) {
		operationHolder.result = operationResult;
		operationHolder.endTime = System.currentTimeMillis();
		completedOperations.add(operationHolder.operation);

		for (ICompletionHandler handler : operationHolder.handlers) {
			try {
				handler.onOperationCompleted(operationHolder.result);
			} catch (RemoteException e) {
				// Not much we can do here...
			}
		}

		operationHolder.handlers = null;
	}

	/**
	 * Returns false only when this queue lacks the id, so the service can try the next queue.
	 */
	synchronized boolean registerCompletionHandlerInternal(String operationId,
			ICompletionHandler completionHandler) {
		OperationHolder operationHolder = operationsById.get(operationId);

		if (null == operationHolder)
			return false;

		if (null != operationHolder.result) {
			try {
				completionHandler.onOperationCompleted(operationHolder.result);
			} catch (RemoteException e) {
				// not much we can do here
			}
		} else {
			operationHolder.handlers.add(completionHandler);
		}

		return true;
	}

	/**
	 * The result stays null until operationDone. Until then, handlers collects the completion
	 * handlers to notify.
	 */
	private static class OperationHolder {
		private final Operation operation;
		private final long queuedTime;
		private long startTime;
		private long endTime;

		private Deferred deferred;
		private OperationResult result;

		private List<ICompletionHandler> handlers = Lists.newArrayList();

		OperationHolder(Operation operation) {
			this.operation = operation;
			this.queuedTime = System.currentTimeMillis();
		}
	}
}
