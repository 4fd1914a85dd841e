package com.sylaza.beluga.activity;

/**
 * Interface for activities that are hosted as tabs in another activity.
 */
public interface HostedTabActivity {

  /**
   * Called by the host activity when this tab is activated.
   */
  void onTabActivate();

  /**
   * Called by the host activity when this tab is deactivated.
   */
  void onTabDeactivate();

}
