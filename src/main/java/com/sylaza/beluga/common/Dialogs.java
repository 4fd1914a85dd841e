/*
 * Static helpers that build and immediately show AlertDialogs and toasts. Each dialog method sets
 * the title and message on an AlertDialog.Builder and uses a listener that only dismisses wherever
 * the caller passes null. It then shows the dialog and returns it, so the caller can dismiss it or
 * reach its views. The error-dialog overloads funnel into the four-argument form, and
 * FinishActivityListener is a ready-made click handler that dismisses and then finishes an
 * activity.
 */
package com.sylaza.beluga.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.sylaza.beluga.R;

public class Dialogs {

  /**
   * Uses the app's error title string resource and the dismiss-only OK button.
   */
  public static AlertDialog showErrorDialog(Context context, String errorMsg) {
    return showErrorDialog(context,
        context.getString(R.string.app_error_dialog_title), errorMsg, null);
  }

  public static AlertDialog showErrorDialog(Context context, String title, String errorMsg) {
    return showErrorDialog(context, title, errorMsg, null);
  }

  public static AlertDialog showErrorDialog(Context context, String title, String errorMsg,
      DialogInterface.OnClickListener onClickListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(errorMsg);

    // Used when the caller passes no listener, so the OK button still closes the dialog.
    DialogInterface.OnClickListener defaultListener =
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        };
    // The button label is the literal "OK", not a string resource.
    builder.setPositiveButton("OK", (onClickListener != null) ? onClickListener : defaultListener);

    AlertDialog alert = builder.create();
    alert.show();
    return alert;
  }

  /**
   * Works like showErrorDialog but adds a negative button, and the caller picks the labels of both
   * buttons.
   */
  public static AlertDialog showConfirmDialog(Context context, String title, String confirmText,
      String posButtonText, String negButtonText,
      DialogInterface.OnClickListener posOnClickListener,
      DialogInterface.OnClickListener negOnClickListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(confirmText);

    DialogInterface.OnClickListener defaultListener =
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        };
    // Both buttons share the dismiss-only fallback, so either listener can be null independently
    // of the other.
    builder.setPositiveButton(posButtonText, (posOnClickListener != null)
        ? posOnClickListener : defaultListener);
    builder.setNegativeButton(negButtonText, (negOnClickListener != null)
        ? negOnClickListener : defaultListener);

    AlertDialog alert = builder.create();
    alert.show();
    return alert;
  }

  public static AlertDialog showConfirmDialogWithEdit(Context context, String title,
      String confirmText, String initialText,
      String posButtonText, String negButtonText,
      DialogInterface.OnClickListener posOnClickListener,
      DialogInterface.OnClickListener negOnClickListener) {
    LayoutInflater layoutInflater =
        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated with no parent because the AlertDialog attaches it through setView.
    View editTextLayout = layoutInflater.inflate(R.layout.edit_text_dialog, null);
    EditText editText = (EditText) editTextLayout.findViewById(R.id.edit_text_field);
    // The EditText is not returned; callers can reach it through the returned dialog's
    // findViewById with R.id.edit_text_field.
    editText.setText(initialText);

    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setTitle(title);
    builder.setMessage(confirmText);
    builder.setView(editTextLayout);

    DialogInterface.OnClickListener defaultListener =
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
          }
        };
    builder.setPositiveButton(posButtonText, (posOnClickListener != null)
        ? posOnClickListener : defaultListener);
    builder.setNegativeButton(negButtonText, (negOnClickListener != null)
        ? negOnClickListener : defaultListener);

    AlertDialog alert = builder.create();
    alert.show();
    return alert;
  }

  public static void showToast(Context context, String text) {
    // Uses the long duration, centred on screen with no offset.
    Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, 0, 0);
    toast.show();
  }

  /**
   * A convenience OnClickListener that finishes the given activity.
   */
  public static class FinishActivityListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    /**
     * @param activity The activity to finish when onClick is invoked.
     */
    public FinishActivityListener(Activity activity) {
      super();
      this.activity = activity;
    }

    /**
     * Dismisses first, then finishes the activity this listener was built with.
     */
    public void onClick(DialogInterface dialog, int id) {
      dialog.dismiss();
      activity.finish();
    }
  }
}
