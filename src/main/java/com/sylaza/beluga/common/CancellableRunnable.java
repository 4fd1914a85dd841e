package com.sylaza.beluga.common;

/**
 * Wraps a runnable so that it can be cancelled after it has been posted. Once cancelled, run()
 * does nothing.
 */
public class CancellableRunnable implements Runnable {

    private final Runnable runnable;
    private volatile boolean cancelled;

    public CancellableRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (!cancelled) {
            runnable.run();
        }
    }
}
