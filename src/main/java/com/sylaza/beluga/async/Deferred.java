/*
 * Holds the single outcome of an asynchronous operation and passes it through steps added with
 * addCallback, addErrback or addBoth. callback or errback stores the value and runs the pending
 * steps in order. Each step uses its callback or errback half depending on whether the current
 * result is a Throwable. A step may replace the result, turn it into a failure by returning or
 * throwing a Throwable, or return another Deferred, which pauses this chain until that one fires.
 * Steps added after firing run at once, so they may be added before or after the outcome arrives.
 */
package com.sylaza.beluga.async;

import java.util.ArrayList;
import java.util.List;

public class Deferred {

    public static class CancelledException extends RuntimeException {
        private final Deferred deferred;

        public CancelledException(Deferred deferred) {
            this.deferred = deferred;
        }
    };

    public static class AlreadyCalledException extends RuntimeException {
        private final Deferred deferred;

        public AlreadyCalledException(Deferred deferred) {
            this.deferred = deferred;
        }
    }

    public static class AsyncErrorException extends RuntimeException {
        private final Deferred deferred;
        private final Object param;

        public AsyncErrorException(Deferred deferred, Object param) {
            this.deferred = deferred;
            this.param = param;
        }
    }

    /**
     * Either half may be null; a null half is skipped and the result passes on unchanged.
     */
    private class DeferrableHolder {
        private final Deferrable callback;
        private final Deferrable errback;

        private DeferrableHolder(Deferrable callback, Deferrable errback) {
            this.callback = callback;
            this.errback = errback;
        }
    }

    private final List<DeferrableHolder> chain = new ArrayList<DeferrableHolder>();

    private final Runnable canceller;
    private boolean chained;
    /**
     * Count of inner Deferreds being waited on; fire runs no steps while it is above zero.
     */
    private int paused;
    private boolean silentlyCancelled;
    /**
     * Slot 0 holds a success and slot 1 a failure; fired is -1 before any outcome and otherwise
     * the index of the current slot.
     */
    private final Object[] results = new Object[2];
    private int fired = -1;
    /**
     * Keeps a step that adds another step from starting a nested fire; the running loop picks the
     * new step up from the shared list.
     */
    private boolean running;

    public Deferred(Runnable canceller) {
        this.canceller = canceller;
    }

    public Deferred() {
        this(null);
    }

    /**
     * The canceller may fire this Deferred itself; if it does not, the chain gets a
     * CancelledException. Without a canceller, one later callback or errback is ignored instead of
     * throwing AlreadyCalledException. After a successful firing that is waiting on an inner Deferred, the
     * cancel is passed on to that inner one.
     */
    public void cancel() {
        if (!hasFired()) {
            if (canceller != null) {
                canceller.run();
            } else {
                silentlyCancelled = true;
            }
            if (!hasFired()) {
                errback(new CancelledException(this));
            }
        } else if (fired == 0 && results[0] instanceof Deferred) {
            ((Deferred)results[0]).cancel();
        }
    }

    private void pause() {
        paused++;
    }

    private void unpause() {
        paused--;
        if (paused == 0 && hasFired()) {
            fire();
        }
    }

    /**
     * resback stores the inner outcome while this chain is still paused, so its fire runs no
     * steps; unpause then resumes the chain with that value.
     */
    private void continueChain(Object res) {
        resback(res);
        unpause();
    }

    private void resback(Object res) {
        fired = res instanceof Throwable ? 1 : 0;
        results[fired] = res;
        fire();
    }

    /**
     * True when the result is to be ignored: the one late result after a cancel without a
     * canceller.
     */
    private boolean check() {
        if (hasFired()) {
            if (!silentlyCancelled) {
                throw new AlreadyCalledException(this);
            }
            silentlyCancelled = false;
            return true;
        }
        return false;
    }

    public void callback(Object result) {
        if (check()) {
            return;
        }
        assertNotDeferred(result);
        resback(result);
    }

    public void errback(Object result) {
        if (check()) {
            return;
        }
        assertNotDeferred(result);
        // A non-Throwable reason is wrapped so that resback files it as a failure:
        // errback("timeout") stores an AsyncErrorException whose param is "timeout".
        if (result instanceof Throwable) {
            resback(result);
        } else {
            resback(new AsyncErrorException(this, result));
        }
    }

    private void assertNotDeferred(Object obj) {
        if (obj instanceof Deferred) {
            throw new RuntimeException("Deferred instances can only be chained if they are the result of a callback");
        }
    }

    public Deferred addCallback(Deferrable cb) {
        return addCallbacks(cb, null);
    }

    public Deferred addErrback(Deferrable eb) {
        return addCallbacks(null, eb);
    }

    /**
     * A step added after firing runs at once unless paused or the chain is already running. A chained Deferred rejects new steps
     * because its outcome now feeds another chain.
     */
    private Deferred addCallbacks(Deferrable cb, Deferrable eb) {
        if (chained) {
            throw new AssertionError("Chained Deferreds can not be re-used");
        }
        chain.add(new DeferrableHolder(cb, eb));
        if (hasFired() && !running) {
            fire();
        }
        return this;
    }

    /**
     * Both forwarding steps return null, so steps added here afterwards still see the same result.
     */
    public Deferred chainDeferred(final Deferred otherDeferred) {
        addCallbacks(
                new Deferrable() {
                    @Override
                    public Object callDeferred(Object result) {
                        otherDeferred.callback(result);
                        return null;
                    }
                }, new Deferrable() {
                    @Override
                    public Object callDeferred(Object result) {
                        otherDeferred.errback(result);
                        return null;
                    }
                }
        );
        return this;
    }

    public Deferred addBoth(Deferrable runnable) {
        return addCallbacks(runnable, runnable);
    }

    public boolean hasFired() {
        return fired >= 0;
    }

    private boolean hasErrback() {
        for (DeferrableHolder callback : chain) {
            if (callback.errback != null) {
                return true;
            }
        }
        return false;
    }

    private void fire() {
        // Works on local copies of fired and the result and writes them back after the loop, so
        // results holds only the final outcome.
        List<DeferrableHolder> chain = this.chain;

        int fired = this.fired;
        Object result = results[fired];
        Deferrable cb = null;
        boolean throwErr = false;
        running = true;

        while (chain.size() > 0 && paused == 0) {
            DeferrableHolder callback = chain.remove(0);

            Deferrable props = fired == 0 ? callback.callback : callback.errback;
            if (props != null) {
                try {
                    Object ret = props.callDeferred(result);
                    // A null return keeps the previous result, so a step run only for its side
                    // effects passes the value through.
                    if (ret != null) {
                        result = ret;
                    }

                    fired = result instanceof Throwable ? 1 : 0;

                    if (result instanceof Deferred) {
                        cb = new Deferrable() {
                            @Override
                            public Object callDeferred(Object value) {
                                continueChain(value);
                                return null;
                            }
                        };
                        pause();
                    }
                } catch (Throwable ex) {
                    fired = 1;
                    result = ex;
                    // hasErrback looks only at steps still queued; if none can absorb the
                    // exception, fire rethrows it after the loop, wrapped in RuntimeException
                    // unless it already is one.
                    if (!hasErrback()) {
                        throwErr = true;
                    }
                }
            }
        }

        running = false;
        this.fired = fired;
        results[fired] = result;

        // If the inner Deferred has already fired, addBoth runs cb at once, which unpauses this
        // chain and continues it right away.
        if (cb != null && paused > 0) {
            ((Deferred)result).addBoth(cb);
            ((Deferred)result).chained = true;
        }

        if (throwErr) {
            if (result instanceof RuntimeException) {
                throw (RuntimeException) result;
            }
            throw new RuntimeException((Throwable) result);
        }
    }

    public static Deferred succeed(Object result) {
        Deferred d = new Deferred();
        d.callback(result);
        return d;
    }

    public static Deferred fail(Object result) {
        Deferred d = new Deferred();
        d.errback(result);
        return d;
    }
}
