/*
 * Hook callbacks that do nothing, so subclasses override only the events they need.
 */
package com.sylaza.beluga.server;

public class AbstractBelugaServiceHandlerHook implements BelugaServiceHandlerHook {
  public void beforeLogin() {
  }

  public void afterLogin() {
  }

  public void afterSuccessfulLoggedinRequest() {
  }

  public void afterLogout() {
  }
}
