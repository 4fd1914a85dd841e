/*
 * Lets the user choose a square icon from the camera, the gallery or an image search, then submits
 * it through a service operation whose type and parameters a subclass supplies. The choice dialog
 * opens on resume until a photo has been picked. The chosen source is handed to
 * pickPhotoOperation, whose listener sets photoPicked and passes the cropped file to setImage,
 * which starts setPhotoUiOperation. The activity finishes on a cancel, a pick error or a
 * successful upload; after a failed upload it finishes once the error dialog is dismissed. Both
 * listeners are attached in onActivityCreate, and photoPicked is saved and restored with both
 * operations' state so a recreated activity does not reopen the dialog.
 */
package com.sylaza.beluga.images;

import android.net.Uri;
import android.os.Bundle;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaActivity;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.DialogBasedProgressIndicator;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.photos.PhotoChoiceDialog;
import com.sylaza.beluga.photos.PickPhotoOperation;
import com.sylaza.beluga.photos.PickPhotoParams;
import com.sylaza.beluga.server.OperationResult;
import com.google.inject.Inject;

import java.io.File;

public abstract class BaseIconPickerActivity extends BelugaActivity {

    /**
     * Crop settings shared by all three sources: a 1:1 aspect ratio and a 200 by 200 desired crop
     * size.
     */
    private static final int PHOTO_ASPECT_X = 1;
    private static final int PHOTO_ASPECT_Y = 1;
    private static final int PHOTO_SIZE_X = 200;
    private static final int PHOTO_SIZE_Y = 200;

    @Inject
    private PickPhotoOperation pickPhotoOperation;

    @Inject
    private BelugaServiceOperation setPhotoUiOperation;

    /**
     * Set once a photo arrives; it is what stops onResume from showing the choice dialog again, so
     * it is carried through saved instance state.
     */
    private boolean photoPicked;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        // A pick error or a cancellation closes the screen, since nothing else is offered once the
        // dialog has been answered; a successful pick goes straight on to the upload.
        pickPhotoOperation.setOnPhotoPickedListener(
                new PickPhotoOperation.OnPhotoPickedListener() {

                    @Override
                    public void onPhotoPicked(File file) {
                        photoPicked = true;
                        setImage(file);
                    }

                    @Override
                    public void onPhotoError() {
                        finish();
                    }

                    @Override
                    public void onCancelled() {
                        finish();
                    }

                    @Override
                    public void onRemoved() {

                    }
                });
        addComposableOperation(pickPhotoOperation);

        // Listeners are attached here, before any pick or start can happen, so each outcome of the
        // upload reaches this activity.
        setPhotoUiOperation.setOnCompletedListener(
                new BelugaServiceOperation.OnCompletedListener() {

                    @Override
                    public void onSucceeded(OperationResult operationResult) {
                        finish();
                    }

                    @Override
                    public void onFailed(ServiceException exception) {
                        // The screen closes when the error dialog is dismissed.
                        Dialogs.showErrorDialog(BaseIconPickerActivity.this, "Beluga Error", "Set photo failed",
                                new Dialogs.FinishActivityListener(BaseIconPickerActivity.this));
                    }
                }
        );
        setPhotoUiOperation.setOperationProgressIndicator(
                new DialogBasedProgressIndicator(this, "Updating..."));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the listener keeps a completion that arrives after destruction from calling
        // finish or showing a dialog on this instance.
        setPhotoUiOperation.setOnCompletedListener(null);
        setPhotoUiOperation.onActivityDestroyed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first resume and on any later one before a photo has arrived; once
        // photoPicked is true the dialog is not shown again.
        if (!photoPicked) {
            showImagePickingDialog();
        }
    }

    private void showImagePickingDialog() {
        // first, the user has to select how the image will be submitted.
        final PhotoChoiceDialog dialog = new PhotoChoiceDialog(
                this, getString(R.string.image_search_pick_image), false);
        dialog.setListener(new PhotoChoiceDialog.Listener() {

            public void onDialogFinished(PhotoChoiceDialog.Result result) {
                // REMOVE is handled the same as CANCEL and closes the screen; any result not
                // listed does nothing, which leaves the activity open with no dialog.
                switch (result) {
                    case CAMERA:
                        takePhoto();
                        break;
                    case IMAGE_SEARCH:
                        searchPhoto();
                        break;
                    case GALLERY:
                        uploadPhoto();
                        break;
                    case REMOVE:
                    case CANCEL:
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onRestoreInstanceState.
        outState.putParcelable("pickPhotoOperation", pickPhotoOperation.onSaveInstanceState());
        outState.putParcelable("setPhotoUiOperation", setPhotoUiOperation.onSaveInstanceState());
        outState.putBoolean("photoPicked", photoPicked);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        pickPhotoOperation.onRestoreInstanceState(inState.getParcelable("pickPhotoOperation"));
        setPhotoUiOperation.onRestoreInstanceState(inState.getParcelable("setPhotoUiOperation"));
        photoPicked = inState.getBoolean("photoPicked");
    }

    /**
     * The three pick methods build identical parameters apart from the source, so each source asks
     * for the same forced 1:1 crop at 200 by 200.
     */
    private void takePhoto() {
        PickPhotoParams params = PickPhotoParams.newBuilder()
                .setSource(PickPhotoParams.Source.CAMERA)
                .setForceCropping(true)
                .setDesiredCropSizeX(PHOTO_SIZE_X) .setDesiredCropSizeY(PHOTO_SIZE_Y)
                .setDesiredCropAspectRatioX(PHOTO_ASPECT_X) .setDesiredCropAspectRatioY(PHOTO_ASPECT_Y)
                .build();
        pickPhotoOperation.pick(params);
    }

    private void uploadPhoto() {
        PickPhotoParams params = PickPhotoParams.newBuilder()
                .setSource(PickPhotoParams.Source.GALLERY)
                .setForceCropping(true)
                .setDesiredCropSizeX(PHOTO_SIZE_X) .setDesiredCropSizeY(PHOTO_SIZE_Y)
                .setDesiredCropAspectRatioX(PHOTO_ASPECT_X) .setDesiredCropAspectRatioY(PHOTO_ASPECT_Y)
                .build();
        pickPhotoOperation.pick(params);
    }

    private void searchPhoto() {
        PickPhotoParams params = PickPhotoParams.newBuilder()
                .setSource(PickPhotoParams.Source.IMAGE_SEARCH)
                .setForceCropping(true)
                .setDesiredCropSizeX(PHOTO_SIZE_X) .setDesiredCropSizeY(PHOTO_SIZE_Y)
                .setDesiredCropAspectRatioX(PHOTO_ASPECT_X) .setDesiredCropAspectRatioY(PHOTO_ASPECT_Y)
                .build();
        pickPhotoOperation.pick(params);
    }

    private void setImage(File file) {
        // The upload starts only while the operation is still in its INIT state, so a repeated
        // pick callback does not start a second one.
        if (setPhotoUiOperation.getOperationState() == BelugaServiceOperation.State.INIT) {
            Bundle params = new Bundle();
            params.putParcelable("imageUri", Uri.fromFile(file));
            setPhotoUiOperation.start(getOperationType(), getOperationParams(file));
        }
    }

    /**
     * Subclasses supply the operation type and the request parameters for the picked file; both
     * are used only in setImage when the upload starts.
     */
    protected abstract Bundle getOperationParams(File file);

    protected abstract String getOperationType();
}
