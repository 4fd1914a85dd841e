/*
 * Starts asynchronous sends of outgoing updates and remembers the pending send for each pod id,
 * refusing a second start while one is recorded for the same pod. A pending send stays in the map
 * until removePendingSend is called with it, and after that, lookups by pod id return null.
 */
package com.sylaza.beluga.cache;

import com.sylaza.beluga.server.OutgoingUpdate;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import java.util.Map;

/**
 * Tracks the sends of updates that are in progress, at most one per pod.
 */
public class SendUpdateManager {
    private final PendingSendUpdate.Factory pendingSendUpdateFactory;
    private final Map<String, PendingSendUpdate> pendingSends;

    @Inject
    public SendUpdateManager(final PendingSendUpdate.Factory pendingSendUpdateFactory) {
        this.pendingSendUpdateFactory = pendingSendUpdateFactory;
        this.pendingSends = Maps.newHashMap();
    }

    /**
     * The send is started before it is recorded, so if start throws, nothing is stored and the pod
     * can be tried again.
     */
    public PendingSendUpdate startAsyncSend(OutgoingUpdate outgoingUpdate) {
        if (pendingSends.containsKey(outgoingUpdate.getPodId())) {
            throw new IllegalStateException("Send already in progress for " + outgoingUpdate.getPodId());
        }
        PendingSendUpdate pendingSendUpdate = pendingSendUpdateFactory.create(outgoingUpdate);
        pendingSendUpdate.start();
        pendingSends.put(outgoingUpdate.getPodId(), pendingSendUpdate);
        return pendingSendUpdate;
    }

    public PendingSendUpdate getPendingAsyncSend(String podId) {
        return pendingSends.get(podId);
    }

    void removePendingSend(final PendingSendUpdate pendingSendUpdate) {
        pendingSends.remove(pendingSendUpdate.getPodId());
    }
}
