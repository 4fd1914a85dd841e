package com.sylaza.beluga.compose;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.sylaza.beluga.R;
import android.os.Bundle;

import com.sylaza.beluga.home.PodsTestSupport;
import com.sylaza.beluga.server.OutgoingUpdateBuilder;
import com.sylaza.beluga.testing.BelugaTestSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.graphics.Bitmap;

/** Helpers shared by the sending and creating tests. */
public final class SendTestSupport {
    private SendTestSupport() {
    }

    /** Creates a pod with one update through the create_pod operation; returns its id. */
    public static String createPod(String text) {
        return PodsTestSupport.createPod(null, text);
    }

    /** Creates a pod whose first update has text, a photo and a location; returns its id. */
    public static String createPodWithPhotoAndLocation(String text) throws IOException {
        File photo = writeJpeg(File.createTempFile("photo", ".jpg", BelugaTestSupport.app().getCacheDir()));
        Location location = new Location("gps");
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        return PodsTestSupport.createPod(null, new OutgoingUpdateBuilder().setText(text)
                .setImageUri(Uri.fromFile(photo)).setLocation(location).build());
    }

    /** A small JPEG file, as a camera or gallery would leave. */
    public static File writeJpeg(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * Plays the device's media store: Android hands a camera intent's file EXTRA_OUTPUT of an app
     * targeting API < 30 to MediaStore.scanFile (answered with the file's own Uri), and the gallery
     * keeps inserted images (MediaStore.Images.Media.insertImage) as files. Returns the folder of
     * the gallery's images.
     */
    public static File installMediaStore() {
        MediaStoreHost host = Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        return host.dir();
    }

    public static class MediaStoreHost extends ContentProvider {
        private int next;

        File dir() {
            File dir = new File(getContext().getCacheDir(), "gallery");
            dir.mkdirs();
            return dir;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri inserted = ContentUris.withAppendedId(uri, ++next);
            final File file = new File(dir(), next + ".jpg");
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(inserted, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return inserted;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 1;
        }
    }

    /** Like BelugaTestSupport.idleUntil, letting the clock run too (timers on the service threads). */
    public static void idleWithClockUntil(final Callable<Boolean> condition) {
        BelugaTestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return condition.call();
            }
        }, 20000);
    }

    /** Adds a person to a pod-creating screen's picker by typing an address, as the user would. */
    public static void pickByAddress(Activity activity, String email, String name) {
        final AutoCompleteTextView input = (AutoCompleteTextView) activity.findViewById(
                R.id.new_contact_picker_autocomplete_input);
        input.setText(email);
        BelugaTestSupport.idleUntil(() -> input.getAdapter().getCount() > 0 && input.getAdapter()
                .getItem(input.getAdapter().getCount() - 1).getClass().getSimpleName()
                .equals("NewContactPickerAddPhoneOrEmailRow"), 20000);
        input.getOnItemClickListener().onItemClick(null, null, input.getAdapter().getCount() - 1, 0);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.add_email_name)).setText(name);
        ShadowDialog.getLatestDialog().findViewById(R.id.add_email_add_button).performClick();
    }

    /** The intent the activity started last, or fails. */
    public static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity started by " + activity);
        }
        return intent;
    }
}
