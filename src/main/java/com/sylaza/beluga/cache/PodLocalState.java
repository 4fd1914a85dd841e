package com.sylaza.beluga.cache;

import com.sylaza.beluga.location.LocationResult;
import com.sylaza.beluga.pods.User;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;

/**
 * What the device knows about one pod beyond the server's data: whether the cached data is stale,
 * the read indices from the server and from this device, the short names of the pod's users and
 * the location last attached to an update. Guarded by the PodsCache lock.
 */
class PodLocalState {
    private final String podId;

    private boolean podDataStale;

    private int lastReadIndexServer = -1;
    private int lastReadIndexClient = -1;

    private Map<String, String> shortNames = ImmutableMap.of();

    private LocationResult lastLocationResult;
    private long lastTimeAttachedLocation = -1L;

    PodLocalState(String podId) {
        this.podId = podId;
    }

    String getPodId() {
        return podId;
    }

    void onPodDataIsStale() {
        podDataStale = true;
    }

    void onPodDataIsUpdated() {
        podDataStale = false;
    }

    boolean isPodDataStale() {
        return podDataStale;
    }

    void setLastReadIndexServer(int lastReadIndexServer) {
        this.lastReadIndexServer = lastReadIndexServer;
    }

    void setLastReadIndexClient(int lastReadIndexClient) {
        this.lastReadIndexClient = lastReadIndexClient;
    }

    /**
     * The further of the two read indices, since reading on this device goes ahead of the server
     * until the server is told. -1 when neither is known.
     */
    int getLastReadIndexToUse() {
        return Math.max(lastReadIndexServer, lastReadIndexClient);
    }

    /**
     * Short names are computed among the pod's users only, so they are as short as the pod allows.
     */
    void updateUsers(List<User> usersInPod) {
        shortNames = new NameComputer().recomputeShortNames(usersInPod);
    }

    String getShortName(String userId) {
        return shortNames.get(userId);
    }

    /**
     * Wall-clock ms, -1 when no location has been attached.
     */
    long getLastTimeAttachedLocation() {
        return lastTimeAttachedLocation;
    }

    LocationResult getLastLocationResult() {
        return lastLocationResult;
    }

    void setLastAttachedLocation(LocationResult locationResult, long locationTimestampMillis) {
        this.lastLocationResult = locationResult;
        this.lastTimeAttachedLocation = locationTimestampMillis;
    }
}
