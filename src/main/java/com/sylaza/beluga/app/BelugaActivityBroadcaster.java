package com.sylaza.beluga.app;

import android.content.Context;
import android.content.Intent;

import com.sylaza.beluga.annotations.FromApplication;
import com.google.inject.Inject;

/**
 * Sends the in-app broadcasts that tell the caches and the open screens about pushed changes.
 * Broadcasts about a pod carry its id in the extra "podid". The cache broadcast of a change is
 * sent before the UI one, so the caches already know the pod is stale when a screen reloads.
 */
public class BelugaActivityBroadcaster {
    private static final String ACTION_POD_UPDATES_FOR_CACHE =
            "com.sylaza.beluga.ACTION_POD_UPDATES_FOR_CACHE";
    private static final String ACTION_POD_UPDATES_FOR_UI = "com.sylaza.beluga.ACTION_POD_UPDATES_FOR_UI";
    private static final String ACTION_REMOVED_POD_FOR_UI = "com.sylaza.beluga.ACTION_REMOVED_POD_FOR_UI";
    private static final String ACTION_NEW_USER_FOR_CACHE = "com.sylaza.beluga.ACTION_NEW_USER_FOR_CACHE";
    private static final String EXTRA_POD_ID = "podid";

    private final Context context;

    @Inject
    BelugaActivityBroadcaster(@FromApplication Context context) {
        this.context = context;
    }

    /**
     * A pod got new updates.
     */
    public void broadcastNewPodUpdates(String podId) {
        sendPodBroadcast(ACTION_POD_UPDATES_FOR_CACHE, podId);
        sendPodBroadcast(ACTION_POD_UPDATES_FOR_UI, podId);
    }

    /**
     * The user was added to a new pod.
     */
    public void broadcastNewPod(String podId) {
        sendPodBroadcast(ACTION_POD_UPDATES_FOR_CACHE, podId);
        sendPodBroadcast(ACTION_POD_UPDATES_FOR_UI, podId);
    }

    /**
     * A pod was deleted or left.
     */
    public void broadcastRemovedPod(String podId) {
        sendPodBroadcast(ACTION_REMOVED_POD_FOR_UI, podId);
    }

    /**
     * A contact of the user joined.
     */
    public void broadcastNewUser() {
        context.sendBroadcast(new Intent(ACTION_NEW_USER_FOR_CACHE));
    }

    private void sendPodBroadcast(String action, String podId) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_POD_ID, podId);
        context.sendBroadcast(intent);
    }
}
