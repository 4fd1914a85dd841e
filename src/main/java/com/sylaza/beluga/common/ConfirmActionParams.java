/*
 * Holds three texts for a confirm screen, each with a getter and setter. Nothing here checks them,
 * and each field stays null until its setter is called.
 */
package com.sylaza.beluga.common;

/**
 * The texts that a {@link ConfirmActionActivity} shows.
 */
public class ConfirmActionParams {
  private String title;
  private String message;
  private String okayButtonText;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getOkayButtonText() {
    return okayButtonText;
  }

  public void setOkayButtonText(String okayButtonText) {
    this.okayButtonText = okayButtonText;
  }
}
