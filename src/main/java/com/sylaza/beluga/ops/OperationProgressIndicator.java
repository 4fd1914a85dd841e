package com.sylaza.beluga.ops;

/**
 * Shows the user that a BelugaServiceOperation is running. Called on the main thread.
 */
public interface OperationProgressIndicator {
    /**
     * The operation started, or a restored activity re-attached to one still running.
     */
    public void onOperationStarted();

    /**
     * The operation completed or was reset, or its activity is going away.
     */
    public void onOperationStopped();
}
