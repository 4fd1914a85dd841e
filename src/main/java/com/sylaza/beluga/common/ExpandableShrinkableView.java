package com.sylaza.beluga.common;

import android.view.ViewGroup;

/**
 * An interface defining a view that can be toggled between its full, expanded size and a shrunk,
 * smaller size.
 */
public interface ExpandableShrinkableView {
  /**
   * Passed to setExpandMode. EXPANDED_SIZE_TO_FIT sizes to content rather than the full expanded
   * size.
   */
  public enum Mode {
    /**
     * The view is in its full-sized, expanded state.
     */
    EXPANDED,

    /**
     * The view should expand to fit its content.
     */
    EXPANDED_SIZE_TO_FIT,

    /**
     * The view is now its shrunk, minimized state.
     */
    SHRUNK,
  }

  /**
   * Notifies the view to switch between expanded and shrunk states (or any
   * implementation-specific states).
   */
  public void setExpandMode(Mode expand);

  /**
   * Returns this view's layout params, if any.
   */
  public ViewGroup.LayoutParams getLayoutParams();
}
