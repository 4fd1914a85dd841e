/*
 * Shows a fixed layout of five buttons, each bound to one Result by bindButton. A click dismisses
 * the dialog and then reports its Result. Backing out goes through the cancel listener instead.
 * finishWith is the single exit and keeps a flag so that at most one report reaches the listener.
 */
package com.sylaza.beluga.photos;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.sylaza.beluga.R;

/**
 * Asks where a photo should come from: the camera, the gallery or an image search, and, when
 * showRemove is set, offers to remove the current photo. The listener hears exactly one result;
 * backing out of the dialog gives CANCEL.
 */
public class PhotoChoiceDialog extends Dialog {

    public enum Result {
        CAMERA,
        IMAGE_SEARCH,
        GALLERY,
        REMOVE,
        CANCEL
    }

    public interface Listener {
        void onDialogFinished(Result result);
    }

    private final String title;
    private final boolean showRemove;
    private Listener listener;
    /**
     * Set on the first report and never cleared, so a dialog instance reports only once.
     */
    private boolean finished;

    public PhotoChoiceDialog(Context context, String title, boolean showRemove) {
        super(context);
        this.title = title;
        this.showRemove = showRemove;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_choice_dialog);
        // Without a given title, the app's name is shown.
        setTitle(title != null ? title : getContext().getString(R.string.app_name));
        setCancelable(true);

        bindButton(R.id.photo_camera, Result.CAMERA);
        bindButton(R.id.photo_upload, Result.GALLERY);
        bindButton(R.id.photo_search, Result.IMAGE_SEARCH);
        // The remove button is bound even when it is hidden below, so the click wiring does not
        // depend on showRemove.
        bindButton(R.id.photo_remove, Result.REMOVE);
        bindButton(R.id.photo_cancel, Result.CANCEL);

        // GONE also frees the button's layout space, not just its pixels.
        findViewById(R.id.photo_remove).setVisibility(showRemove ? View.VISIBLE : View.GONE);

        // dismiss() from a button click does not fire onCancel, so only the back key or other
        // cancellation reaches this path.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishWith(Result.CANCEL);
            }
        });
    }

    private void bindButton(int id, final Result result) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before reporting means the listener runs with the dialog already
                // closing.
                dismiss();
                finishWith(result);
            }
        });
    }

    private void finishWith(Result result) {
        if (finished) {
            return;
        }
        finished = true;
        // Without a listener the result is dropped, but the dialog still counts as finished.
        if (listener != null) {
            listener.onDialogFinished(result);
        }
    }
}
