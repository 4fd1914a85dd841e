/*
 * A FrameLayout for display when a list has no items, made of a message TextView and a ProgressBar
 * inflated into itself. All three constructors run init, which looks up both child views.
 * setMessage keeps the string for getMessage and shows it, and enableProgress toggles the bar.
 */
package com.sylaza.beluga.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sylaza.beluga.R;

/**
 * Used to show the results of an empty list view: A message plus an optional progress bar.
 */
public class EmptyListViewItem extends FrameLayout {
  private String message;
  private TextView ttMessage;
  private ProgressBar progressBar;
  private View view;

  public EmptyListViewItem(Context context) {
    super(context);
    init(null);
  }

  public EmptyListViewItem(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(attrs);
  }

  public EmptyListViewItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(attrs);
  }

  private void init(AttributeSet attrs) {
    LayoutInflater inflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Passing this as the root attaches the inflated layout, and inflate then returns this view
    // itself, so view is the item.
    view = inflater.inflate(R.layout.empty_list_view_item, this);
    progressBar = (ProgressBar) view.findViewById(R.id.empty_item_progress);
    ttMessage = (TextView) view.findViewById(R.id.empty_item_text);
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
    ttMessage.setText(message);
  }

  public void enableProgress(boolean enable) {
    // INVISIBLE, unlike GONE, keeps the bar's space in the layout.
    progressBar.setVisibility(enable ? VISIBLE : INVISIBLE);
  }
}
