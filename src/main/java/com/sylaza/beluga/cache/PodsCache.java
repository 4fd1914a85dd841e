/*
 * Holds an in-memory view of pods: summaries sorted newest first and indexed by id, the loaded
 * updates of each pod, and local state for each pod such as read indices, locations and short
 * names. Server results come in through setPodSummaries, setPodSummary and setPodUpdates. A single
 * update from a notification or a send is stitched into the summary and the update list when its
 * index lines up; otherwise the pod is marked stale. A broadcast receiver registered in init marks
 * pods stale when update notifications arrive. All list and map state is guarded by the instance
 * lock, and init must run before any summary is set because setting one reads the current user
 * from the users cache.
 */
package com.sylaza.beluga.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sylaza.beluga.app.BelugaActivityBroadcaster;
import com.sylaza.beluga.location.LocationResult;
import com.sylaza.beluga.pods.PodMember;
import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodSummaryBuilder;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.PodUpdatesCollection;
import com.sylaza.beluga.pods.User;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Class used to cache the pod information: pod summaries, pod updates and
 * the local state of each pod.  All items here are dropped by clearAll.
 */
@ThreadSafe
public class PodsCache {
    private static final String TAG = "PodsCache";

    private UsersCache usersCache;
    private BelugaActivityBroadcaster belugaActivityBroadcaster;

    /** List of pod summaries, in date order. */
    @GuardedBy("this")
    private final List<PodSummary> podSummaries = Lists.newArrayList();
    /** Map from pod ids to pod summaries. */
    @GuardedBy("this")
    private final Map<String, PodSummary> podSummariesById = Maps.newHashMap();
    /** True if the pod summaries are loaded.  Volatile for safe publishing. */
    private volatile boolean podSummariesAreLoaded;
    /**
     * Set true only by a full setPodSummaries; cleared by notifications, by partial refreshes and
     * by updates whose indices do not match the summary.
     */
    private volatile boolean podSummariesUpToDate;
    /** Map from pod ids to the updates in the pod, with the most recent updates first. */
    @GuardedBy("this")
    private final Map<String, PodUpdatesCollection> updatesByPodId = Maps.newHashMap();

    /**
     * Map from pod ids to the local state about the pod, including things like location and read indices.
     */
    @GuardedBy("this")
    private final Map<String, PodLocalState> localStates = Maps.newHashMap();

    @Inject
    public PodsCache() {
    }

    /**
     * Must run before summaries are set or updates are stitched, because those paths use the users
     * cache and the broadcaster stored here.
     */
    public void init(Context context,
                     UsersCache usersCache,
                     BelugaActivityBroadcaster belugaActivityBroadcaster) {
        this.usersCache = usersCache;
        this.belugaActivityBroadcaster = belugaActivityBroadcaster;

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.sylaza.beluga.ACTION_POD_UPDATES_FOR_CACHE");

        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                onPodUpdateNotification(intent);
            }
        }, intentFilter);
    }

    /**
     * Synchronized so that stale marks cannot interleave with other cache changes; the global
     * up-to-date flag is cleared even when the intent carries no extras.
     */
    private synchronized void onPodUpdateNotification(Intent intent) {
        podSummariesUpToDate = false;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // Mark the pod as stale.
            String podId = (String) bundle.get("podid");
            // Creates local state if the pod has none yet, so the stale mark is recorded even for
            // a pod the cache has not seen.
            PodLocalState podLocalState = ensurePodLocalState(podId);
            podLocalState.onPodDataIsStale();
        }
    }

    // Package local pod summary fetching functions.

    /** True if the pod summaries have been loaded. */
    boolean arePodSummariesLoaded() {
        return podSummariesAreLoaded;
    }

    boolean arePodSummariesUpToDate() {
        return podSummariesUpToDate;
    }

    /** Get the pod summary from the id. */
    synchronized PodSummary getPodSummaryById(String podId) {
        return podSummariesById.get(podId);
    }

    /** Set the list of pod summaries. */
    synchronized void setPodSummaries(List<PodSummary> podSummaries, boolean isPartialRefresh) {
        // The whole list and index are replaced, and the input order is kept as given because no
        // sort is done here.
        this.podSummaries.clear();
        this.podSummariesById.clear();
        this.podSummaries.addAll(podSummaries);
        for (PodSummary podSummary :podSummaries) {
            podSummariesById.put(podSummary.getId(), podSummary);
        }
        podSummariesAreLoaded = true;
        // A partial refresh counts as loaded but not up to date.
        podSummariesUpToDate = !isPartialRefresh;
        for (PodSummary podSummary : podSummaries) {
            updateLastReadIndexServer(podSummary);
            updateNamesForPod(podSummary);
        }
        // Every known local state is told its data was refreshed, including states of pods missing
        // from the new list.
        for (PodLocalState state : localStates.values()) {
            state.onPodDataIsUpdated();
        }
    }

    /** Set a pod summary, replacing any older version of it. */
    synchronized void setPodSummary(PodSummary summary) {
        // Remove the old version.
        removePodFromPodSummariesList(summary.getId());

        // Sort-in-order the new version.
        int index = Collections.binarySearch(podSummaries, summary, new PodSummaryByDateComparator());
        // binarySearch returns -(insertionPoint) - 1 when no summary compares equal, so -3 becomes
        // index 2. On a tie the found index is used, which places the new summary next to others
        // with the same time.
        if (index < 0) {
            // Not found: convert to the insertion point.
            index = -(index + 1);
        }
        // The comparator orders newest first, so this insertion keeps the list sorted only if it
        // was already sorted.
        podSummaries.add(index, summary);
        podSummariesById.put(summary.getId(), summary);
        updateLastReadIndexServer(summary);
        updateNamesForPod(summary);

        PodLocalState podLocalState = ensurePodLocalState(summary.getId());
        podLocalState.onPodDataIsUpdated();
    }

    @GuardedBy("this")
    private void removePodFromPodSummariesList(String podId) {
        Iterator<PodSummary> iter = podSummaries.iterator();
        while (iter.hasNext()) {
            PodSummary podSummary = iter.next();
            // Only the first summary with this id is removed.
            if (Objects.equal(podSummary.getId(), podId)) {
                iter.remove();
                break;
            }
        }
    }

    synchronized ImmutableList<PodSummary> getPodSummaries() {
        return ImmutableList.copyOf(podSummaries);
    }

    // Package local pod updates fetching functions.

    synchronized PodUpdatesCollection getPodUpdatesByPodId(String podId) {
        return updatesByPodId.get(podId);
    }

    // "set" is used here as the user calls it to inform the cache.
    synchronized void setPodUpdates(PodUpdatesCollection podUpdates) {
        String podId = podUpdates.getPodId();
        updatesByPodId.put(podId, podUpdates);
        // The summary's update count should be one past the newest loaded index: updates 0 to 4
        // give index 4, which matches a count of 5.
        int lastUpdateIndex = podUpdates.getMostRecentUpdateIndex();

        // If the updates we have don't match the pod summary we have, mark the data stale.
        PodSummary podSummary = podSummariesById.get(podId);
        // A missing summary also clears the flag, but the updates are stored either way.
        if (podSummary == null || podSummary.getUpdateCount() != lastUpdateIndex + 1) {
            podSummariesUpToDate = false;
        }

    }

    /**
     * The caller must hold the lock. Copies the server's last read index for the current user from
     * the summary's members, and leaves the local value unchanged when that user is not a member.
     */
    private void updateLastReadIndexServer(PodSummary podSummary) {
        PodLocalState podLocalState = ensurePodLocalState(podSummary.getId());
        PodMember myUserInPod = podSummary.getMemberById(usersCache.getMe().getId());
        if (myUserInPod != null) {
            podLocalState.setLastReadIndexServer(myUserInPod.getLastReadIndex());
        }
    }

    /**
     * The pod's local state is kept, so read indices and locations remain. Listeners are notified
     * while the lock is still held.
     */
    synchronized void updateAfterDeleteOrLeavePod(String podId) {
        removePodFromPodSummariesList(podId);
        podSummariesById.remove(podId);
        updatesByPodId.remove(podId);
        belugaActivityBroadcaster.broadcastRemovedPod(podId);
    }

    synchronized boolean isPodUpToDate(String podId) {
        PodLocalState localState = localStates.get(podId);
        // A stale mark overrides matching counts, so a notified pod reports out of date until its
        // data is updated.
        if (localState != null && localState.isPodDataStale()) {
            return false;
        }

        PodUpdatesCollection podUpdatesCollection = updatesByPodId.get(podId);
        PodSummary podSummary = podSummariesById.get(podId);
        // Needs both a summary and loaded updates, with the update count equal to the newest index
        // plus one.
        return (podUpdatesCollection != null) && (podSummary != null) && (podSummary.getUpdateCount() == podUpdatesCollection.getMostRecentUpdateIndex() + 1);
    }

    /**
     * Both entry points share the same stitching logic.
     */
    synchronized void handleUpdateFromNotification(PodUpdate podUpdate) {
        stitchInNewPodUpdate(podUpdate);
    }

    synchronized void handleUpdateOnSend(PodUpdate podUpdate) {
        stitchInNewPodUpdate(podUpdate);
    }

    /**
     * The caller must hold the lock. An update fits only if its index equals the summary's update
     * count. With a count of 7, update 7 becomes the last update and the count moves to 8, while
     * update 9 would leave a gap and only marks the pod stale.
     */
    private void stitchInNewPodUpdate(PodUpdate podUpdate) {
        String podId = podUpdate.getPodId();
        PodSummary podSummary = podSummariesById.get(podId);

        PodLocalState podLocalState = ensurePodLocalState(podId);

        if (podSummary == null || podSummary.getUpdateCount() != podUpdate.getIndex()) {
            // The pod summary is missing or does not directly precede this update,
            // so mark the data stale instead of stitching it in.
            podSummariesUpToDate = false;
            podLocalState.onPodDataIsStale();
        } else {
            // Stitch into the summary data.
            PodSummary newPodSummary = new PodSummaryBuilder()
                    .setFrom(podSummary)
                    .setUpdateCount(podUpdate.getIndex() + 1)
                    .setLastPodUpdateTimeMicroSeconds(podUpdate.getCreationTimeMicroSeconds())
                    .setLastUpdate(podUpdate).build();
            // Associate and replace the old object with it.
            podSummariesById.put(podId, newPodSummary);
            // The stitched summary is now the newest, so it moves to the front instead of being
            // re-sorted.
            podSummaries.remove(podSummary);
            podSummaries.add(0, newPodSummary);
        }

        // And modify the updates collection if it is there.
        PodUpdatesCollection loadedUpdates = updatesByPodId.get(podId);
        // This checks the old summary's count, so the update list grows only when the summary was
        // stitched too. It also grows only when its newest index is one below the update, for
        // example 6 for update 7, so no gap appears.
        if (podSummary != null && loadedUpdates != null && podSummary.getUpdateCount() == podUpdate.getIndex()) {
            int indexOfLastUpdate = loadedUpdates.getMostRecentUpdateIndex();
            if (podUpdate.getIndex() == indexOfLastUpdate + 1) {
                ImmutableList.Builder<PodUpdate> newUpdatesBuilder = ImmutableList.builder();
                // Prepended because collections keep the most recent update first.
                newUpdatesBuilder.add(podUpdate);
                newUpdatesBuilder.addAll(loadedUpdates.getUpdates());
                PodUpdatesCollection newLoadedUpdates = new PodUpdatesCollection(podId, newUpdatesBuilder.build());
                updatesByPodId.put(podId, newLoadedUpdates);
            }
        }
    }

    /**
     * Creates state on first use, so each getter below also leaves an empty state behind for an
     * unknown id.
     */
    @GuardedBy("this")
    private PodLocalState ensurePodLocalState(final String podId) {
        PodLocalState localState = localStates.get(podId);
        if (localState == null) {
            localState = new PodLocalState(podId);
            localStates.put(podId, localState);
        }
        return localState;
    }

    /**
     * Resets both flags so the next reader sees nothing loaded; the users cache is not touched
     * here.
     */
    public synchronized void clearAll() {
        podSummaries.clear();
        podSummariesById.clear();
        podSummariesAreLoaded = false;
        podSummariesUpToDate = false;
        updatesByPodId.clear();
        localStates.clear();
    }

    @GuardedBy("this")
    private void updateNamesForPod(PodSummary summary) {
        PodLocalState podLocalState = ensurePodLocalState(summary.getId());
        List<User> usersInPod = Lists.newArrayList();
        // Deleted members are included. Members unknown to the users cache are skipped.
        for (PodMember podMember : summary.getMembersAndDeletedMembers()) {
            User user = usersCache.getUserById(podMember.getUserId());
            if (user != null) {
                usersInPod.add(user);
            }
        }
        podLocalState.updateUsers(usersInPod);
    }

    synchronized String getShortNameForUserInPod(String podId, String userId) {
        PodLocalState state = ensurePodLocalState(podId);
        return state.getShortName(userId);
    }

    synchronized void noteNewReadState(String podId, int lastReadIndex) {
        PodLocalState podLocalState = ensurePodLocalState(podId);
        podLocalState.setLastReadIndexClient(lastReadIndex);
    }

    synchronized long getLastTimeAttachedLocation(String podId) {
        PodLocalState podLocalState = ensurePodLocalState(podId);
        return podLocalState.getLastTimeAttachedLocation();
    }

    synchronized LocationResult getLastAttachedLocation(String podId) {
        PodLocalState podLocalState = ensurePodLocalState(podId);
        return podLocalState.getLastLocationResult();
    }

    synchronized void setLastAttachedLocation(String podId, LocationResult locationResult, long locationTimestampMillis) {
        PodLocalState podLocalState = ensurePodLocalState(podId);
        podLocalState.setLastAttachedLocation(locationResult, locationTimestampMillis);
    }

    /**
     * The local state decides whether the client index or the server index is returned.
     */
    synchronized int getLastReadIndex(String podId) {
        PodLocalState podLocalState = ensurePodLocalState(podId);
        return podLocalState.getLastReadIndexToUse();
    }

    /**
     * Orders newest first: a later time compares as smaller. Equal times compare as 0, so
     * binarySearch may land on any summary with the same time.
     */
    private static class PodSummaryByDateComparator implements Comparator<PodSummary> {
        @Override
        public int compare(PodSummary podSummary1, PodSummary podSummary2) {
            return (podSummary1.getLastPodUpdateTimeMicroSeconds() > podSummary2.getLastPodUpdateTimeMicroSeconds()) ? -1 :
                    (podSummary2.getLastPodUpdateTimeMicroSeconds() > podSummary1.getLastPodUpdateTimeMicroSeconds()) ? 1 : 0;
        }
    }
}
