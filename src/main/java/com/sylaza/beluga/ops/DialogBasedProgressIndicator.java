package com.sylaza.beluga.ops;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Shows a modal progress dialog with a fixed message while the operation runs.
 */
public class DialogBasedProgressIndicator implements OperationProgressIndicator {
    private final Context context;
    private final String message;
    private ProgressDialog progressDialog;

    public DialogBasedProgressIndicator(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void onOperationStarted() {
        if (progressDialog == null) {
            // Not cancelable: the operation goes on in the service whatever the user does.
            progressDialog = ProgressDialog.show(context, null, message, true, false);
        }
    }

    @Override
    public void onOperationStopped() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
