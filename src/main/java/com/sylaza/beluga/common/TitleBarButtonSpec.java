/*
 * Describes one title bar button: its id, drawable, toggle flag and progress-replacement flag, all
 * copied from a TitleBarButtonSpecBuilder and fixed, plus a mutable selected flag.
 */
package com.sylaza.beluga.common;

import android.graphics.drawable.Drawable;

public class TitleBarButtonSpec {
  private final int id;
  private final Drawable drawable;
  private final boolean isToggle;
  private final boolean replaceWithProgressBar;
  /**
   * Starts false. Only code in this package can change it, as TitleBar does on toggle clicks and
   * in setButtonSelected.
   */
  private boolean isSelected;

  public TitleBarButtonSpec(TitleBarButtonSpecBuilder builder) {
    id = builder.getId();
    drawable = builder.getDrawable();
    isToggle = builder.isToggle();
    replaceWithProgressBar = builder.getReplaceWithProgressBar();
  }

  public static TitleBarButtonSpecBuilder newBuilder() {
    return new TitleBarButtonSpecBuilder();
  }

  public int getId() {
    return id;
  }

  public Drawable getDrawable() {
    return drawable;
  }

  public boolean isToggle() {
    return isToggle;
  }

  public boolean getReplaceWithProgressBar() {
    return replaceWithProgressBar;
  }

  public boolean isSelected() {
    return isSelected;
  }

  void setSelected(boolean isSelected) {
    this.isSelected = isSelected;
  }
}
