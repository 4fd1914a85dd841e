/*
 * Shares one outcome among many Deferreds: callbackWhenDone queues them until callback or errback
 * arrives, the queue is then drained, and later arrivals are settled at once from the stored
 * result or error.
 */
package com.sylaza.beluga.async;

import com.google.common.collect.Lists;

import java.util.List;

public class DeferredFanout {

    private boolean succeeded;

    private Object result;

    private Object error;

    private List<Deferred> waitingForLocation = Lists.newArrayList();

    public void callbackWhenDone(Deferred deferred) {
        if (waitingForLocation != null) {
            waitingForLocation.add(deferred);
        } else if (succeeded) {
            deferred.callback(result);
        } else {
            deferred.errback(error);
        }
    }

    public void callback(Object o) {
        succeeded = true;
        result = o;
        List<Deferred> waitingForLocation = this.waitingForLocation;
        // The outcome is stored and the list detached before the loop, so a callbackWhenDone call
        // made from a woken Deferred's steps is settled directly instead of being added to the
        // list being iterated.
        this.waitingForLocation = null;
        for (Deferred deferred : waitingForLocation) {
            deferred.callback(o);
        }
    }

    public void errback(Object o) {
        succeeded = false;
        error = o;
        List<Deferred> waitingForLocation = this.waitingForLocation;
        this.waitingForLocation = null;
        for (Deferred deferred : waitingForLocation) {
            deferred.errback(o);
        }
    }
}
