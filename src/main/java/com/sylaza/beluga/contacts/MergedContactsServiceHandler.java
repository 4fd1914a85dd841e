/*
 * Serves the "get_merged_contacts" operation by starting two sub-operations through the service
 * stub, one for Beluga contacts and one for phone contacts, then blocking on a latch until both
 * completion callbacks have run or a timeout expires. The callbacks store each result in an atomic
 * reference and record the elapsed time. The waiting thread then converts and filters whatever
 * arrived, reports counts and timings, and concatenates the two lists. When clustering is enabled,
 * it also clusters the contacts and may narrow the clusters with a cluster filter.
 * setBelugaService must be called before handleOperation, because the fetch goes through that
 * stub.
 */
package com.sylaza.beluga.contacts;

import android.os.Bundle;
import android.os.RemoteException;

import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.protocol.BackendException;
import com.sylaza.beluga.server.BelugaServiceHandler;
import com.sylaza.beluga.server.DataFreshnessResult;
import com.sylaza.beluga.server.GetAllBelugaContactsParams;
import com.sylaza.beluga.server.GetContactsResult;
import com.sylaza.beluga.server.GetMergedContactsParams;
import com.sylaza.beluga.server.GetOrSetBelugaContactsResult;
import com.sylaza.beluga.server.GetPhoneContactsParams;
import com.sylaza.beluga.server.IBelugaService;
import com.sylaza.beluga.server.ICompletionHandler;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.server.UserWithJson;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.inject.Inject;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class MergedContactsServiceHandler implements BelugaServiceHandler {
	private final static String TAG = MergedContactsServiceHandler.class.getSimpleName();
	
	private final ContactsClusterer contactsClusterer;
	private final ContactFactory contactFactory;
	private final BelugaFlurry belugaFlurry;
	
	/**
	 * Assigned after construction by setBelugaService and dereferenced unguarded in
	 * getBothSetsOfContacts, so it must be set before the first operation arrives.
	 */
	private IBelugaService.Stub belugaService;

	@Inject
	public MergedContactsServiceHandler(ContactsClusterer contactsClusterer,
			ContactFactory contactFactory, BelugaFlurry belugaFlurry) {
		this.contactsClusterer = contactsClusterer;
		this.contactFactory = contactFactory;
		this.belugaFlurry = belugaFlurry;
	}
	
	public void setBelugaService(IBelugaService.Stub belugaService) {
		this.belugaService = belugaService;
	}

	@Override
	public OperationResult handleOperation(String type, Bundle params) throws Exception {
		// Only this operation name is accepted, and the bundle must carry the parameters under the
		// "getMergedContactsParams" key.
		if ("get_merged_contacts".equals(type)) {
			GetMergedContactsParams getMergedContactsParams = params.getParcelable("getMergedContactsParams");
			return OperationResult.forSuccess(getBothSetsOfContacts(getMergedContactsParams));
		} else {
			throw new IllegalArgumentException("Unknown operation type: " + type);			
		}
	}

	private GetContactsResult getBothSetsOfContacts(
			final GetMergedContactsParams getMergedContactsParams) throws Exception {
		// Written by the completion callbacks and read by this thread after the latch wait. A null
		// value at read time means that fetch has not completed.
		final AtomicReference<OperationResult> refPhoneContacts = new AtomicReference<OperationResult>();
		final AtomicReference<OperationResult> refBelugaContacts = new AtomicReference<OperationResult>();
		
		// Each of the two callbacks counts down exactly once, so a count of 2 releases the wait
		// only when both fetches have finished.
		final CountDownLatch latch = new CountDownLatch(2);
		
		// We report two times, how long did it take depending on who returned first.
		final long start = System.currentTimeMillis();
		// Stays at -1 if that fetch never completes, and is passed to reportMergeContactsResult
		// as-is.
		final AtomicLong phoneElapsedMs = new AtomicLong(-1);
		final AtomicLong belugaElapsedMs = new AtomicLong(-1);
		
		// Start the Beluga contacts fetch
		Bundle belugaParams = new Bundle();
		GetAllBelugaContactsParams getAllBelugaContactsParams = new GetAllBelugaContactsParams(getMergedContactsParams.getBelugaFilter());
		belugaParams.putParcelable("getAllBelugaContactsParams", getAllBelugaContactsParams);
		
		String belugaContactsOperationId = belugaService.startOperation("get_all_beluga_contacts", belugaParams);
		belugaService.registerCompletionHandler(belugaContactsOperationId, new ICompletionHandler.Stub() {
			@Override
			public void onOperationCompleted(OperationResult result) throws RemoteException {
				// Measured from the shared start time, so this value covers the whole wait up to
				// this callback, not just the Beluga fetch.
				belugaElapsedMs.set(System.currentTimeMillis() - start);
				
				if (!result.success()) {
					belugaFlurry.reportMergeContactsContactsFailure("beluga_error");
				}
				// A failed result is still stored and still counts down, so a failure releases the
				// latch like a success does; the processing below then treats it like a missing
				// result.
				refBelugaContacts.set(result);
				latch.countDown();
			}
		});
		
		// Start the phone contacts fetch
		Bundle phoneParams = new Bundle();
		GetPhoneContactsParams getPhoneContactsParams = GetPhoneContactsParams.newBuilder()
				.setFilter(getMergedContactsParams.getPhoneFilter())
				.setMaxContactsToReturn(getMergedContactsParams.getMaxPhoneContactsToReturn())
				.setFilterString(getMergedContactsParams.getFilterString())
				.setPhoneNumberFilterString(getMergedContactsParams.getPhoneNumberFilterString())
				.build();
		phoneParams.putParcelable("getPhoneContactsParams", getPhoneContactsParams);
		
		String phoneContactsOperationId = belugaService.startOperation("get_phone_contacts", phoneParams);
		belugaService.registerCompletionHandler(phoneContactsOperationId, new ICompletionHandler.Stub() {
			@Override
			public void onOperationCompleted(OperationResult result) throws RemoteException {
				phoneElapsedMs.set(System.currentTimeMillis() - start);
				if (!result.success()) {
					belugaFlurry.reportMergeContactsContactsFailure("phone_error");
				}
				refPhoneContacts.set(result);
				latch.countDown();				
			}
		});
		
		// Now we need to wait until they've both completed, but we're fine with a timeout.
		if (!latch.await(60L, TimeUnit.SECONDS)) {
			if (!getMergedContactsParams.getBestEffort()) {            					
				if (refBelugaContacts.get() == null) {
					belugaFlurry.reportMergeContactsContactsFailure("beluga_timed_out");
					throw new BackendException("Timed out waiting for response for beluga contacts");
				} else if (refPhoneContacts.get() == null) {
					belugaFlurry.reportMergeContactsContactsFailure("phone_timed_out");
					throw new BackendException("Timed out waiting for response for phone contacts");
				}
			}
		} 
		
		// Process the phone contacts. A missing or failed result marks the contacts as truncated.
		boolean contactsTruncated = false;
		// Stays -1 when the phone result is missing or failed, so the report can tell that case
		// apart from zero contacts found.
		int numPhoneContactsToReport = -1;
		ImmutableList<Contact> phoneContacts = ImmutableList.of();
		OperationResult operationResultPhone = refPhoneContacts.get();
		if (operationResultPhone != null && operationResultPhone.success()) {
			GetContactsResult getContactsResult = (GetContactsResult) operationResultPhone.getResultDataParcelable();
			phoneContacts = getContactsResult.getContacts();
			numPhoneContactsToReport = phoneContacts.size();
			// The phone fetch's own truncation flag is carried through. A missing or failed phone
			// result forces the flag to true in the else branch.
			contactsTruncated |= getContactsResult.getContactsTruncated();
		} else {
			contactsTruncated = true;
		}
		
		// Process the beluga contacts.
		int numBelugaContactsToReport = -1;
		ImmutableList<Contact> belugaContacts = ImmutableList.of();
		OperationResult operationResultBeluga = refBelugaContacts.get();
		// Unlike the phone branch, a missing or failed Beluga result leaves contactsTruncated
		// unchanged and only yields an empty list.
		if (operationResultBeluga != null && operationResultBeluga.success()) {
			ImmutableList<UserWithJson> usersWithJson = ((GetOrSetBelugaContactsResult) operationResultBeluga.getResultDataParcelable()).getUsersWithJson();
			belugaContacts = contactFactory.convertBelugaUsersIntoContacts(usersWithJson);
			// The filter string is applied to Beluga contacts locally here, whereas for phone
			// contacts it was passed into the sub-operation's parameters.
			belugaContacts = filterBelugaContacts(belugaContacts, getMergedContactsParams.getFilterString());
			numBelugaContactsToReport = belugaContacts.size();
		}
		
		belugaFlurry.reportMergeContactsResult(numPhoneContactsToReport, numBelugaContactsToReport, phoneElapsedMs.get(), belugaElapsedMs.get());
		
		ImmutableList<Contact> mergedContacts;
		ContactsClustererResult clusterResult;
		if (getMergedContactsParams.getClusteringEnabled()) {
			List<ContactCluster> clusters = contactsClusterer.clusterContacts(
					Iterables.concat(phoneContacts, belugaContacts));
			// With CLUSTER_FILTER_ALL, the contacts are the plain phone-then-Beluga concatenation,
			// and the cluster result holds every cluster. Any other filter prunes the clusters in
			// place and flattens them, so contact order then follows cluster order. This requires
			// the list from clusterContacts to support Iterator.remove.
			if (getMergedContactsParams.getClusterFilter() != GetMergedContactsParams.CLUSTER_FILTER_ALL) {
				removeClustersAccordingToFilter(clusters, getMergedContactsParams.getClusterFilter());
				mergedContacts = flatternClusters(clusters);
				clusterResult = new ContactsClustererResult(clusters);
			} else {
				mergedContacts = ImmutableList.copyOf(Iterables.concat(phoneContacts, belugaContacts));
				clusterResult = new ContactsClustererResult(clusters);			
			}
		} else {
			mergedContacts = ImmutableList.copyOf(Iterables.concat(phoneContacts, belugaContacts));
			clusterResult = null;
		}
		
		return new GetContactsResult(DataFreshnessResult.FROM_CACHE_UP_TO_DATE, 
				mergedContacts, clusterResult, contactsTruncated, -1, -1);
	}

	/**
	 * Appends each cluster's contacts in list order; an empty cluster list yields an empty result.
	 */
	private ImmutableList<Contact> flatternClusters(
			List<ContactCluster> clusters) {
		ImmutableList.Builder<Contact> builder = ImmutableList.builder();
		for (ContactCluster cluster : clusters) {
			builder.addAll(cluster.getContacts());
		}
		return builder.build();
	}

	/**
	 * Removes clusters in place through the iterator. BELUGA_ONLY keeps clusters that have a
	 * Beluga contact, and BELUGA_PLUS_FAVORITES also keeps clusters that have a favorite contact.
	 * Any other filter value removes nothing.
	 */
	private void removeClustersAccordingToFilter(
			List<ContactCluster> clusters, int filter) {
		for (Iterator<ContactCluster> iterator = clusters.iterator(); iterator.hasNext();) {
			ContactCluster cluster = iterator.next();
			
			if (filter == GetMergedContactsParams.CLUSTER_FILTER_BELUGA_ONLY) {
				if (!cluster.hasBelugaContact()) {
					iterator.remove();
				}				
			} else if (filter == GetMergedContactsParams.CLUSTER_FILTER_BELUGA_PLUS_FAVORITES) {
				if (!cluster.hasBelugaContact() && !cluster.hasFavoriteContact()) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * A null or empty filter returns the input list unchanged. Otherwise the contacts are indexed
	 * and searched with the lowercased filter, and the result's order comes from iterating the
	 * returned set, not from the input list.
	 */
	private ImmutableList<Contact> filterBelugaContacts(
			ImmutableList<Contact> contacts, String filterString) {
		if (StringUtil.isEmptyOrNull(filterString)) {
			return contacts;
		} else {
			ContactSearchIndex index = new ContactSearchIndex();
			index.addToIndex(contacts);
			Set<Contact> filteredContacts = index.getMatchingRowsInIndex(filterString.toLowerCase());
			return ImmutableList.copyOf(filteredContacts);
		}
	}	
}
