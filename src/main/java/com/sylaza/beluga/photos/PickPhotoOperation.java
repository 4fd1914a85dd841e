/*
 * Launches one of three photo sources with startActivityForResult, using request codes offset from
 * firstRequestCode. onActivityResult maps the returned code back to a source and takes the
 * in-progress params and camera path, clearing them. It then turns the result into a local file:
 * the camera's own output file, a file Uri used as it is, or a copy of a content Uri. The file may
 * be cropped next, before one listener call. params and cameraFilePath are saved and restored, so
 * a pick survives activity recreation. pickWithDialog puts PhotoChoiceDialog in front and calls
 * pick with the chosen source.
 */
package com.sylaza.beluga.photos;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.sylaza.beluga.activity.ComposableViewOperation;
import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.images.ImageSearchActivity;
import com.google.common.io.ByteStreams;
import com.google.inject.Inject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a photo from the camera, the gallery or an image search, each through
 * startActivityForResult, and hands it to the listener as a local file. With forceCropping the
 * picture is cut to the asked aspect ratio and scaled to the asked size first. The host must add
 * it with addComposableOperation so that it gets its request codes and the results.
 */
public class PickPhotoOperation implements ComposableViewOperation {
    private static final String TAG = "PickPhotoOperation";

    /**
     * Offsets from firstRequestCode; with a first code of 10, the camera is 10, the gallery 11 and
     * image search 12.
     */
    private static final int REQUEST_CAMERA = 0;
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_IMAGE_SEARCH = 2;
    /**
     * Must equal the number of offsets above, because it bounds the range check in
     * onActivityResult and is what the host reserves.
     */
    private static final int NUM_REQUEST_CODES = 3;

    private static final String STATE_PARAMS = "params";
    private static final String STATE_CAMERA_FILE = "cameraFile";

    public interface OnPhotoPickedListener {
        void onPhotoPicked(File file);

        void onPhotoError();

        void onCancelled();

        void onRemoved();
    }

    private final Activity activity;

    private OnPhotoPickedListener listener;
    /**
     * Stays 0 until the host calls setRequestCodeRange.
     */
    private int firstRequestCode;
    private PhotoChoiceDialog dialog;

    /** The params of the pick in progress; null when none is. */
    private PickPhotoParams params;
    /** Where the camera is asked to write; null unless a camera pick is in progress. */
    private String cameraFilePath;

    @Inject
    public PickPhotoOperation(Activity activity) {
        this.activity = activity;
    }

    public void setOnPhotoPickedListener(OnPhotoPickedListener listener) {
        this.listener = listener;
    }

    /**
     * Starts the source named in params at once.
     */
    public void pick(PickPhotoParams params) {
        // Kept so that onActivityResult can read the crop settings; a new pick overwrites those of
        // an earlier one.
        this.params = params;
        switch (params.getSource()) {
            case CAMERA:
                startCamera();
                break;
            case GALLERY:
                startForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                        REQUEST_GALLERY);
                break;
            case IMAGE_SEARCH:
                startForResult(new Intent(activity, ImageSearchActivity.class),
                        REQUEST_IMAGE_SEARCH);
                break;
        }
    }

    /**
     * Lets the user choose the source first; the source in params is replaced by the choice. The
     * dialog offers "remove" when imageAttached is set.
     */
    public void pickWithDialog(final PickPhotoParams params, boolean imageAttached) {
        // Held in a field so that onActivityDestroyed can close it.
        dialog = new PhotoChoiceDialog(activity, params.getPickTitle(), imageAttached);
        dialog.setListener(new PhotoChoiceDialog.Listener() {
            @Override
            public void onDialogFinished(PhotoChoiceDialog.Result result) {
                // The dialog has already closed itself, so the reference is dropped first.
                dialog = null;
                switch (result) {
                    case CAMERA:
                        // The chosen source replaces the one in params before the pick starts.
                        pick(params.withSource(PickPhotoParams.Source.CAMERA));
                        break;
                    case GALLERY:
                        pick(params.withSource(PickPhotoParams.Source.GALLERY));
                        break;
                    case IMAGE_SEARCH:
                        pick(params.withSource(PickPhotoParams.Source.IMAGE_SEARCH));
                        break;
                    case REMOVE:
                        // Remove and cancel start nothing and leave params and cameraFilePath as
                        // they were.
                        if (listener != null) {
                            listener.onRemoved();
                        }
                        break;
                    case CANCEL:
                    default:
                        if (listener != null) {
                            listener.onCancelled();
                        }
                        break;
                }
            }
        });
        dialog.show();
    }

    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        // Both values are null when no pick is in progress.
        state.putParcelable(STATE_PARAMS, params);
        state.putString(STATE_CAMERA_FILE, cameraFilePath);
        return state;
    }

    public void onRestoreInstanceState(Parcelable parcelable) {
        // Anything other than a Bundle is ignored, and the current state is kept.
        if (parcelable instanceof Bundle) {
            Bundle state = (Bundle) parcelable;
            // The Bundle must use the app's class loader to rebuild PickPhotoParams from the
            // parcel.
            state.setClassLoader(PickPhotoParams.class.getClassLoader());
            params = state.getParcelable(STATE_PARAMS);
            cameraFilePath = state.getString(STATE_CAMERA_FILE);
        }
    }

    // ComposableViewOperation

    @Override
    public void setRequestCodeRange(int firstRequestCode, int numRequestCodes) {
        // The count is not kept; the host is expected to reserve at least getRequestCodesRequired
        // codes.
        this.firstRequestCode = firstRequestCode;
    }

    @Override
    public int getRequestCodesRequired() {
        return NUM_REQUEST_CODES;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With a first code of 10, code 12 gives 2, image search; codes outside the range belong
        // to other operations and are left alone.
        int request = requestCode - firstRequestCode;
        if (request < 0 || request >= NUM_REQUEST_CODES) {
            return;
        }
        // Local copies are taken and the fields cleared before any handling, so the pick is over
        // whatever the outcome and a later result can't reuse stale values.
        PickPhotoParams pickParams = params;
        String cameraPath = cameraFilePath;
        params = null;
        cameraFilePath = null;

        if (resultCode != Activity.RESULT_OK) {
            // The camera file was created before launch, so it is removed when nothing usable came
            // back; the other sources have made no file yet.
            if (cameraPath != null) {
                new File(cameraPath).delete();
            }
            if (listener != null) {
                listener.onCancelled();
            }
            return;
        }

        File file;
        if (request == REQUEST_CAMERA) {
            // The camera result is read from the file it was told to write, not from data.
            file = cameraPath != null ? new File(cameraPath) : null;
            // A missing or empty file, such as when the camera answered OK without writing, counts
            // as an error.
            if (file != null && (!file.exists() || file.length() == 0)) {
                file = null;
            }
        } else {
            // The gallery and image search results are both read from the Uri in data.
            file = toLocalFile(data != null ? data.getData() : null);
        }

        // pickParams can be null, for instance after a restore without params, and then no crop is
        // done.
        if (file != null && pickParams != null && pickParams.getForceCropping()) {
            // A failed crop yields null and so onPhotoError; the uncropped file is left in place.
            file = crop(file, pickParams);
        }

        if (listener != null) {
            if (file != null) {
                listener.onPhotoPicked(file);
            } else {
                listener.onPhotoError();
            }
        }
    }

    @Override
    public void onActivityDestroyed() {
        if (dialog != null) {
            // Closing the dialog here keeps its window from outliving the activity.
            dialog.dismiss();
            dialog = null;
        }
    }

    // internal

    private void startCamera() {
        File file;
        try {
            // The file is created before launch so the camera has a path to write to.
            file = newLocalFile();
        } catch (IOException e) {
            BLog.w(TAG, "No room for a camera photo", e);
            params = null;
            if (listener != null) {
                listener.onPhotoError();
            }
            return;
        }
        // The path is stored before launching, so it is kept in the saved state if the activity is
        // recreated while the camera runs.
        cameraFilePath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        startForResult(intent, REQUEST_CAMERA);
    }

    private void startForResult(Intent intent, int request) {
        try {
            activity.startActivityForResult(intent, firstRequestCode + request);
        } catch (ActivityNotFoundException e) {
            BLog.w(TAG, "No activity for " + intent);
            // Both fields are cleared so that no later result sees a pick that never started.
            params = null;
            cameraFilePath = null;
            if (listener != null) {
                listener.onPhotoError();
            }
        }
    }

    /**
     * A file Uri is used as it is; anything else is copied into a new local file. Null on failure.
     */
    private File toLocalFile(Uri uri) {
        if (uri == null) {
            return null;
        }
        // A file Uri is neither copied nor owned; only its existence is checked, so the returned
        // file may lie outside the photos directory.
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return file.exists() ? file : null;
        }
        File file = null;
        try {
            file = newLocalFile();
            InputStream in = activity.getContentResolver().openInputStream(uri);
            // openInputStream can return null; the empty temp file is then removed.
            if (in == null) {
                file.delete();
                return null;
            }
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    ByteStreams.copy(in, out);
                } finally {
                    // out is closed before in, each in its own finally, so both close even when
                    // the copy throws.
                    out.close();
                }
            } finally {
                in.close();
            }
            return file;
        } catch (IOException e) {
            // Any IOException, including one from opening the stream, removes the partial copy.
            BLog.w(TAG, "Failed to copy " + uri, e);
            if (file != null) {
                file.delete();
            }
            return null;
        }
    }

    /**
     * Cuts the middle of the picture to the asked aspect ratio (or that of the asked size) and
     * scales it to the asked size, into a new JPEG file. Null on failure.
     */
    private File crop(File source, PickPhotoParams cropParams) {
        int sizeX = cropParams.getDesiredCropSizeX();
        int sizeY = cropParams.getDesiredCropSizeY();
        int aspectX = cropParams.getDesiredCropAspectRatioX();
        int aspectY = cropParams.getDesiredCropAspectRatioY();
        // Without a usable aspect ratio the desired size sets it: a size of 200 by 100 gives 2:1.
        if (aspectX <= 0 || aspectY <= 0) {
            aspectX = sizeX;
            aspectY = sizeY;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the dimensions are decoded here, not the pixels.
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        int minSide = Math.min(bounds.outWidth, bounds.outHeight);
        int wanted = Math.max(sizeX, sizeY);
        options.inSampleSize = 1;
        // The power-of-two sample size doubles while the halved short side is still at least the
        // wanted size. With a short side of 3000 and a wanted size of 400: 1500 gives 2, 750 gives
        // 4, and 375 stops, leaving 4. A wanted size of 0 keeps full resolution.
        while (wanted > 0 && minSide / (options.inSampleSize * 2) >= wanted) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            // The ratios are compared by cross-multiplying in long, so no division and no int
            // overflow occur. A 750 by 1000 image at 1:1 takes the else branch: cropHeight is 750,
            // and the y offset is 125.
            if ((long) width * aspectY > (long) height * aspectX) {
                // Math.max keeps at least one pixel on an extreme ratio.
                cropWidth = Math.max(1, (int) ((long) height * aspectX / aspectY));
            } else {
                cropHeight = Math.max(1, (int) ((long) width * aspectY / aspectX));
            }
        }
        // The crop is centred by splitting the removed width or height evenly between both sides.
        Bitmap cropped = Bitmap.createBitmap(bitmap, (width - cropWidth) / 2,
                (height - cropHeight) / 2, cropWidth, cropHeight);
        // The crop is scaled to exactly sizeX by sizeY only when both are positive; otherwise it
        // keeps the sampled size.
        if (sizeX > 0 && sizeY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, sizeX, sizeY, true);
        }

        File file = null;
        try {
            file = newLocalFile();
            OutputStream out = new FileOutputStream(file);
            try {
                // JPEG quality is 90. A false return from compress is turned into an IOException
                // so that the new file is removed.
                if (!cropped.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("compress failed");
                }
            } finally {
                out.close();
            }
            // The result is a new file; the source file is left untouched.
            return file;
        } catch (IOException e) {
            BLog.w(TAG, "Failed to write cropped photo", e);
            if (file != null) {
                file.delete();
            }
            return null;
        }
    }

    /**
     * A new file name in the external cache dir (which the camera can write to), or in the app's
     * cache dir when there is no external storage.
     */
    private File newLocalFile() throws IOException {
        // The external cache is tried first because the camera app must be able to write to the
        // file.
        File dir = activity.getExternalCacheDir();
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        File photoDir = new File(dir, "photos");
        // If the directory can't be made, createTempFile throws IOException, which callers report
        // through onPhotoError.
        photoDir.mkdirs();
        // createTempFile picks a unique name and creates the empty file, so concurrent picks don't
        // collide.
        return File.createTempFile("photo_", ".jpg", photoDir);
    }
}
