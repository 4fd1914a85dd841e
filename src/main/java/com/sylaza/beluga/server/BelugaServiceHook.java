/*
 * Notified with the binder stub when the service starts and when it stops.
 */
package com.sylaza.beluga.server;

public interface BelugaServiceHook {
    public void serviceStarted(IBelugaService.Stub service);

    public void serviceStopped(IBelugaService.Stub service);
}
