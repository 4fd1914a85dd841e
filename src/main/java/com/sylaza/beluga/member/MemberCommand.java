/*
 * A member-screen menu entry: display text, an icon resource, and a tap action.
 */
package com.sylaza.beluga.member;

public interface MemberCommand {
  public String getTitle();
  public String getDescription();
  public int getDrawableResourceIcon();
  public void start();
}
