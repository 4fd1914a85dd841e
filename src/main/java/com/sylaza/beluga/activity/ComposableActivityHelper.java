/*
 * Keeps the ComposableViews and ComposableViewOperations attached to one activity and relays the
 * activity's lifecycle calls to them in registration order. Each operation gets its own block of
 * request codes, handed out one after another from 30000. Activity results at or above that start
 * are broadcast to every operation.
 */
package com.sylaza.beluga.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.common.collect.Lists;

import java.util.List;

class ComposableActivityHelper {
  
  // First request code handed out to composable operations.
  private static final int COMPOSEABLE_REQUEST_CODE_FOR_ACTIVITY_START = 30000;

  private final List<ComposableView> views = Lists.newArrayList();
  // List is only created if used.
  private List<ComposableViewOperation> operations;

  /**
   * Next free request code; it grows by each operation's count and is never reset.
   */
  private int nextRequestCode = COMPOSEABLE_REQUEST_CODE_FOR_ACTIVITY_START;

  void addComposableView(ComposableView view) {
    views.add(view);
  }

  void onStart() {
    for (ComposableView view : views) {
      view.onActivityStarted();
    }
  }
  
  void onResume() {
    for (ComposableView view : views) {
      view.onActivityResumed();
    }
  }
  
  void onPause() {
    for (ComposableView view : views) {
      view.onActivityPaused();
    }
  }
  
  void onStop() {
    for (ComposableView view : views) {
      view.onActivityStopped();
    }
  }
  
  void onDestroy() {
    for (ComposableView view : views) {
      view.onActivityDestroyed();
    }
    if (operations != null) {
      for (ComposableViewOperation operation : operations) {
        operation.onActivityDestroyed();
      }
    }
  }
  
  void onSaveInstanceState(Bundle outState) {
    for (ComposableView view : views) {
      // Views without an id are skipped; two views with the same id write the same key, and the
      // later one wins.
      if (view.getId() != View.NO_ID) {
        Bundle state = new Bundle();
        view.onSaveInstanceState(state);
        outState.putBundle("ComposableView_" + view.getId(), state);
      }
    }
  }
  
  void onRestoreInstanceState(Bundle savedInstanceState) {
    for (ComposableView view : views) {
      if (view.getId() != View.NO_ID) {
        // getBundle gives null when this view's id had no saved entry, which is then skipped.
        Bundle state = savedInstanceState.getBundle("ComposableView_" + view.getId());
        if (state != null) {
          view.onRestoreInstanceState(state);
        }
      }
    }
  }
  
  protected void onPostCreate(Bundle savedInstanceState) {
    for (ComposableView view : views) {
      view.onPostCreate();
    }
  }
  
  void addComposableOperation(ComposableViewOperation operation) {
    if (operations == null) {
      // Lazy creation.
      operations = Lists.newArrayList();
    }
    operations.add(operation);
    int requestCodesRequired = operation.getRequestCodesRequired();
    // Example: an operation needing 2 codes when nextRequestCode is 30000 gets 30000 and 30001;
    // the next operation starts at 30002.
    operation.setRequestCodeRange(nextRequestCode, requestCodesRequired);
    nextRequestCode += requestCodesRequired;
  }

  void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    if (requestCode >= COMPOSEABLE_REQUEST_CODE_FOR_ACTIVITY_START && operations != null) {
      for (ComposableViewOperation operation : operations) {
        // Every operation sees every result in the range, so each must check that requestCode
        // falls within its own block.
        operation.onActivityResult(requestCode, resultCode, data);
      }
    }
  }
  
}
