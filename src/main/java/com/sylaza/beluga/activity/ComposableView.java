package com.sylaza.beluga.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.sylaza.beluga.common.CustomView;

/**
 * Base class for views that can be attached to an activity.
 */
public class ComposableView extends CustomView {

  public ComposableView(Context context) {
    super(context);
  }

  public ComposableView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ComposableView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  /**
   * Called by the containing activity in its onStart().
   */
  protected void onActivityStarted() {
  }
  
  /**
   * Called by the containing activity in its onResume().
   */
  protected void onActivityResumed() {
  }
  
  /**
   * Called by the containing activity in its onPause().
   */
  protected void onActivityPaused() {
  }
  
  /**
   * Called by the containing activity in its onStop().
   */
  protected void onActivityStopped() {
  }
  
  /**
   * Called by the containing activity in its onDestroy().
   */
  protected void onActivityDestroyed() {
  }

  /**
   * Called by the containing activity in its onSaveInstanceState().
   */
  protected void onSaveInstanceState(Bundle outState) {
  }
  
  /**
   * Called by the containing activity in its onRestoreInstanceState().
   */
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
  }
  
  /**
   * Called by the containing activity in its onPostCreate().
   */
  protected void onPostCreate() {
  }
  
  protected void addComposableOperation(ComposableViewOperation operation) {
    BelugaActivity activity = (BelugaActivity) getContext();
    activity.addComposableOperation(operation);
  }


}
