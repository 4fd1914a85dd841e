package com.sylaza.beluga.launchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import com.sylaza.beluga.R;
import com.sylaza.beluga.compose.SendTestSupport;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.creation.NewCreatePodActivity;
import com.sylaza.beluga.testing.BelugaTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SmsLauncherTest {
    @Test
    public void smsLinkStartsAPodWithThatPersonAndAForeignNumberShowsTheError() {
        BelugaTestSupport.signUp("Lou", "Moss");
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);

        Activity launcher = Robolectric.buildActivity(SmsLauncherActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:(415) 555-0134"))).setup().get();
        BelugaTestSupport.idleUntil(launcher::isFinishing, 20000);
        Intent create = SendTestSupport.nextStarted(launcher);
        assertEquals(NewCreatePodActivity.class.getName(), create.getComponent().getClassName());
        ContactWithIdentifier to = create.getParcelableExtra("to");
        assertEquals("Rae Ng", to.getContact().getDisplayName());

        launcher = Robolectric.buildActivity(SmsLauncherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("sms:+44 20 7946 0018"))).setup().get();
        assertEquals(launcher.getString(R.string.sms_error_only_us_numbers),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
    }

    /** Plays the device's address book, holding one person: Rae Ng, mobile 415-555-0134. */
    public static class AddressBook extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String path = uri.getPath();
            if (path.startsWith("/phone_lookup/") && !uri.getLastPathSegment().replaceAll("\\D", "").endsWith("4155550134")) {
                return cursor;
            }
            if (path.startsWith("/data/emails")) {
                return cursor;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = value(path, projection[i]);
            }
            cursor.addRow(row);
            return cursor;
        }

        private static Object value(String path, String column) {
            switch (column) {
                case "_id":
                case "contact_id":
                    return "11";
                case "display_name":
                    return "Rae Ng";
                case "sort_key":
                    return "Rae Ng";
                case "in_visible_group":
                    return 1;
                case "data1":
                    return path.startsWith("/data/phones") ? "415-555-0134" : "Rae Ng";
                case "data2":
                    return path.startsWith("/data/phones") ? ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE : "Rae";
                case "data3":
                    return "Ng";
                default:
                    return 0;
            }
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
