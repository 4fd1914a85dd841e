/*
 * Callbacks run when a queue starts, receives an operation, or finds itself empty.
 */
package com.sylaza.beluga.server;

public interface BelugaServiceQueueHook {
    public void init();

    public void onOperationQueued(Operation operation);

    public void onQueueEmpty();
}
