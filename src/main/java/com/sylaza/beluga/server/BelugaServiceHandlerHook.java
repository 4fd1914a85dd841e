/*
 * Callbacks around login and logout and after a successful logged-in request.
 */
package com.sylaza.beluga.server;

public interface BelugaServiceHandlerHook {
    public void beforeLogin();
    public void afterLogin();
    public void afterLogout();
    public void afterSuccessfulLoggedinRequest();
}
