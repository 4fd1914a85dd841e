/*
 * Tests SmsLauncherActivity for sms links. A US number found in the phone contacts starts
 * NewCreatePodActivity with that contact in the "to" extra. A non-US number instead shows an error
 * dialog, and its OK button finishes the launcher.
 */
package com.sylaza.beluga.launchers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sylaza.beluga.R;
import com.sylaza.beluga.compose.SendTestSupport;
import com.sylaza.beluga.contacts.ContactWithIdentifier;
import com.sylaza.beluga.contacts.PhoneContactsProvider;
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
        // The stored number "415-555-0134" differs only in punctuation from the link's "(415)
        // 555-0134", and the test expects the two to match.
        PhoneContactsProvider.install().add("Rae", "Ng", "415-555-0134");

        Activity launcher = Robolectric.buildActivity(SmsLauncherActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:(415) 555-0134"))).setup().get();
        // The launcher finishes on its own after looking the number up, so the test waits for that
        // before reading the intent it started.
        BelugaTestSupport.idleUntil(launcher::isFinishing, 20000);
        Intent create = SendTestSupport.nextStarted(launcher);
        assertEquals(NewCreatePodActivity.class.getName(), create.getComponent().getClassName());
        ContactWithIdentifier to = create.getParcelableExtra("to");
        assertEquals("Rae Ng", to.getContact().getDisplayName());

        // A +44 number is outside the US, so the launcher shows the only-US-numbers message
        // instead of starting a pod.
        launcher = Robolectric.buildActivity(SmsLauncherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("sms:+44 20 7946 0018"))).setup().get();
        assertEquals(launcher.getString(R.string.sms_error_only_us_numbers),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the dialog's click handler finish the activity before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
    }
}
