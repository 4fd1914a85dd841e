package com.sylaza.beluga.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;

import roboguice.inject.InjectView;

/**
 * Shows a title, a message and okay/cancel buttons.
 *
 * <p>Create subclasses of ConfirmActionActivity and call {@code initContent(params)} with a
 * populated {@link ConfirmActionParams} object.
 */
public abstract class ConfirmActionActivity extends BelugaActivity {
  @InjectView(R.id.confirm_title) private TextView ttTitle;
  @InjectView(R.id.confirm_message) private TextView ttMessage;
  @InjectView(R.id.confirm_cancel_button) private Button cancelButton;
  @InjectView(R.id.confirm_okay_button) private Button okayButton;

  @Override
  protected void onBeforeActivityCreate(Bundle savedInstanceState) {
    super.onBeforeActivityCreate(savedInstanceState);
    // The layout is set before activity creation completes, so the injected fields point at this
    // layout's widgets.
    setContentView(R.layout.confirm_action);
  }

  /**
   * Call only after the content view exists. The cancel button keeps its layout text, since only
   * the title, message and okay text come from params.
   */
  protected void initContent(ConfirmActionParams params) {
    ttTitle.setText(params.getTitle());
    ttMessage.setText(params.getMessage());
    okayButton.setText(params.getOkayButtonText());
    okayButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onOkayClicked();
      }
    });
    // Routed through an overridable hook so that subclasses can replace the default finish().
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onCancelClicked();
      }
    });
  }

  /**
   * Called when okay is clicked. Default implementation does nothing.
   */
  protected void onOkayClicked() { }

  /**
   * Called when cancel is clicked. Default implementation finishes activity.
   */
  protected void onCancelClicked() {
    finish();
  }
}
