package com.sylaza.beluga.activity;

import android.content.Intent;
import android.os.Bundle;

import com.sylaza.beluga.debug.BelugaSessionLog;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import roboguice.activity.RoboPreferenceActivity;

public class BelugaPreferenceActivity extends RoboPreferenceActivity {
  
  @Inject private BelugaSessionLog belugaSessionLog;
  @Inject private AuthenticatedActivityHelper authenticatedActivityHelper;
  @Inject private ComposableActivityHelper composableActivityHelper;

  protected void addComposableView(ComposableView view) {
    composableActivityHelper.addComposableView(view);
  }
  
  protected void addComposableOperation(ComposableViewOperation operation) {
    composableActivityHelper.addComposableOperation(operation);
  }

  /**
   * RoboGuice 1.1 asserts its injected listView before a later setContentView could inject it,
   * so the list PreferenceActivity has just made is handed over here. onCreate then runs the view
   * injection left waiting in the app-wide scope, so it can't fall on the next screen.
   */
  @Override
  protected void onCreatePreferences() {
    listView = getListView();
  }

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    scope.injectViews();
    onBeforeActivityCreate(savedInstanceState);
    if (!authenticatedActivityHelper.maybeRedirectForAuth(this)) {
      onActivityCreate(savedInstanceState);
    }
  }

  /**
   * Called right after <code>onCreate</code>, but before authentication is checked.
   */
  protected void onBeforeActivityCreate(Bundle savedInstanceState) {
    
  }

  /**
   * Called right after <code>onCreate</code> but after all authentication is checked.
   */
  protected void onActivityCreate(Bundle savedInstanceState) {
    
  }

  @Override
  protected void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    belugaSessionLog.reportActivityStart(this);
    composableActivityHelper.onStart();
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(this);
    belugaSessionLog.reportActivityEnd(this);
    composableActivityHelper.onStop();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    belugaSessionLog.reportActivityResumed(this);
    composableActivityHelper.onResume();
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    belugaSessionLog.reportActivityPaused(this);
    composableActivityHelper.onPause();
  }
  
  @Override
  public Object onRetainNonConfigurationInstance() {
    // Currently not used.
    return null;
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    composableActivityHelper.onSaveInstanceState(outState);
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    composableActivityHelper.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    composableActivityHelper.onPostCreate(savedInstanceState);
  }
  
  @Override
  protected void onActivityResult(
      final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    composableActivityHelper.onActivityResult(requestCode, resultCode, data);
  }

}
