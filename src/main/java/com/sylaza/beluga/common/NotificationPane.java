/*
 * A FrameLayout that shows a single notification text and hides itself when there is none. init
 * inflates the layout into the pane and starts it GONE. setMessage stores the text, displays it
 * and makes the pane visible only for a non-empty message, and clearMessage passes null to hide it
 * again.
 */
package com.sylaza.beluga.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sylaza.beluga.R;

/**
 * Use to show a notification message.
 */
public class NotificationPane extends FrameLayout {
  private String message;
  private TextView ttNotification;
  private View view;

  public NotificationPane(Context context) {
    super(context);
    init(null);
  }

  public NotificationPane(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public NotificationPane(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  private void init(AttributeSet attrs) {
    LayoutInflater inflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    view = inflater.inflate(R.layout.notification_pane, this);
    ttNotification = (TextView) findViewById(R.id.notification_text);
    // Hidden from the start, so a pane that never receives a message takes no space.
    setVisibility(GONE);
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
    ttNotification.setText(message);
    // When StringUtil.isEmptyOrNull reports true, GONE removes the pane from the layout; for
    // example, clearMessage hides it this way.
    setVisibility(StringUtil.isEmptyOrNull(message) ? GONE : VISIBLE);
  }

  public void clearMessage() {
    setMessage(null);
  }
}
