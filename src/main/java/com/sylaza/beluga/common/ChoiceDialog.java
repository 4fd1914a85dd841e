/*
 * Shows a titled dialog with one inflated button per ButtonSpec and reports which button was
 * chosen. A click stores that button's list index, read from its view tag, into result and then
 * dismisses the dialog. When the dialog stops, onStop passes result to the listener, if one is
 * set, and resets it to RESULT_CANCEL, so a dialog closed without a click reports -1.
 */
package com.sylaza.beluga.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sylaza.beluga.R;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A generalized dialog with a title and a configurable array of buttons.
 */
public class ChoiceDialog extends Dialog {
  /**
   * Reported when the dialog ends without a button click; it cannot clash with a button index,
   * since indices start at 0.
   */
  public static final int RESULT_CANCEL = -1;
  private Listener listener;

  public static class ButtonSpec {
    private final String title;

    public ButtonSpec(String title) {
      this.title = title;
    }
  }

  private final String title;
  private final ImmutableList<ButtonSpec> buttonSpecList;

  /**
   * if one of the buttons is clicked then this will be its index in the
   * buttonSpecList.
   */
  private int result = RESULT_CANCEL;

  public ChoiceDialog(Context context, String title,
      List<ButtonSpec> buttonSpecList) {
    super(context);
    this.title = title;
    // Copied so later changes to the caller's list do not alter the buttons built in onCreate;
    // Guava's copyOf throws on null elements.
    this.buttonSpecList = ImmutableList.copyOf(buttonSpecList);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle(title);
    setContentView(R.layout.choice_dialog);

    View.OnClickListener onClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The index must be recorded before dismiss(), which leads to onStop reporting result.
        onButtonClick(view);
        dismiss();
      }
    };

    final LinearLayout buttonContainer = (LinearLayout) findViewById(
        R.id.choice_dialog_button_container);
    LayoutInflater inflater =
        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    for (int i = 0; i < buttonSpecList.size(); i++) {
      final ButtonSpec spec = buttonSpecList.get(i);
      final Button button = (Button) inflater.inflate(R.layout.choice_dialog_button,
          buttonContainer, false);
      button.setText(spec.title);
      // The index i is stored on the view so the one shared click listener can tell buttons apart;
      // for example, the third spec's button carries tag 2.
      button.setTag(R.id.dialog_button_index, i);
      button.setOnClickListener(onClickListener);
      buttonContainer.addView(button);
    }
  }

  private void onButtonClick(View view) {
    result = (Integer) view.getTag(R.id.dialog_button_index);
  }

  @Override
  protected void onStop() {
    if (listener != null) {
      listener.onDialogFinished(result);
    }
    // Reset so that a later showing of the same dialog reports cancel unless a button is clicked
    // again.
    result = RESULT_CANCEL;
  }

  public Listener getListener() {
    return listener;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public static abstract class Listener {
    public abstract void onDialogFinished(int result);
  }
}
