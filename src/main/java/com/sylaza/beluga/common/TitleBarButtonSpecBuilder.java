/*
 * Collects the fields of a TitleBarButtonSpec through chained setters that return this. build
 * passes the builder to the spec constructor, which copies each value, so later changes to the
 * builder leave specs already built untouched.
 */
package com.sylaza.beluga.common;

import android.graphics.drawable.Drawable;

public class TitleBarButtonSpecBuilder {
  /**
   * Unset fields keep Java defaults: id 0, a null drawable, and both flags false.
   */
  private int id;
  private Drawable drawable;
  private boolean isToggle;
  private boolean replaceWithProgressBar;

  public int getId() {
    return id;
  }

  public TitleBarButtonSpecBuilder setId(int id) {
    this.id = id;
    return this;
  }

  public Drawable getDrawable() {
    return drawable;
  }

  public TitleBarButtonSpecBuilder setDrawable(Drawable drawable) {
    this.drawable = drawable;
    return this;
  }

  public boolean isToggle() {
    return isToggle;
  }

  public TitleBarButtonSpecBuilder setToggle(boolean toggle) {
    isToggle = toggle;
    return this;
  }

  public boolean getReplaceWithProgressBar() {
    return replaceWithProgressBar;
  }

  public TitleBarButtonSpecBuilder setReplaceWithProgressBar(boolean replaceWithProgressBar) {
    this.replaceWithProgressBar = replaceWithProgressBar;
    return this;
  }

  public TitleBarButtonSpec build(){
    return new TitleBarButtonSpec(this);
  }
}
