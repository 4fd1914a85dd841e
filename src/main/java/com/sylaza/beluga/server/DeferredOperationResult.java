package com.sylaza.beluga.server;

import com.sylaza.beluga.async.Deferred;

/**
 * Returned by a handler whose result comes later. The queue waits, running nothing else, until
 * the Deferred fires with an OperationResult (or an exception) on another thread. It never reaches
 * a caller itself.
 */
public class DeferredOperationResult extends OperationResult {
    private final Deferred deferred;

    public DeferredOperationResult(Deferred deferred) {
        super(true, null, null, null);
        this.deferred = deferred;
    }

    public Deferred getDeferred() {
        return deferred;
    }
}
