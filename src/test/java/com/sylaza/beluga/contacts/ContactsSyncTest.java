/*
 * Follows the contact sync under Robolectric. Opening the home screen uploads the phone's contacts
 * and stores the server users found among them. Firing the contacts alarm, once the last fetch is
 * five hours old, fetches the server's list without a new upload. The time properties in the
 * database show which of the two calls ran. A later upload's answer replaces the stored list as a
 * whole.
 */
package com.sylaza.beluga.contacts;

import static com.sylaza.beluga.testing.BelugaTestSupport.alarm;
import static com.sylaza.beluga.testing.BelugaTestSupport.fire;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sylaza.beluga.database.DbProperties;
import com.sylaza.beluga.database.DbPropertyUtil;
import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.testing.BelugaTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    /**
     * Action of the alarm that the sign-up schedules for contacts sync.
     */
    private static final String ALARM = "com.sylaza.beluga.SET_CONTACTS_ALARM";

    @Test
    public void uploadsPhoneContactsThenAlarmFetchesTheServers() {
        // The provider is installed before the sign-ups. The friend's sign-up returns the address
        // used as her phone contact.
        PhoneContactsProvider phone = PhoneContactsProvider.install();
        String friend = BelugaTestSupport.signUp("Bea", "Friend");
        BelugaTestSupport.signUp("Al", "Owner");
        phone.add("Bea", "Friend", friend);
        phone.add("Carl", "Stranger", "(415) 555-0101");
        final DbPropertyUtil props = get(DbPropertyUtil.class);

        // The home screen asks the runner for the contacts at once: the phone's contacts are uploaded.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // A value of -1 means no upload has been recorded yet. The wait ends once one has.
        idleUntil(() -> props.getValueForKeyAsLong(DbProperties.LAST_SET_CONTACTS_CLIENT_TIME_MICROSECONDS, -1) != -1, 30000);
        assertEquals(Arrays.asList("Bea Friend"), ContactsTestSupport.storedBelugaContactNames());

        // Five hours on, the alarm the sign-up set fetches the server's contacts (the upload is not due).
        long setUs = props.getValueForKeyAsLong(DbProperties.LAST_SET_CONTACTS_CLIENT_TIME_MICROSECONDS, -1);
        // Backdates the last fetch by 5 × 3600 × 1000 × 1000 = 18,000,000,000 microseconds. The
        // 1000L makes the product a long before it passes the int range.
        props.setValueForKey(DbProperties.LAST_GET_CONTACTS_CLIENT_TIME_MICROSECONDS,
                setUs - 5 * 3600 * 1000L * 1000L);
        fire(alarm(ALARM));
        idleUntil(() -> props.getValueForKeyAsLong(DbProperties.LAST_GET_CONTACTS_CLIENT_TIME_MICROSECONDS, -1) > setUs, 30000);
        // The upload time is unchanged, so the alarm fetched without uploading again.
        assertEquals(setUs, props.getValueForKeyAsLong(DbProperties.LAST_SET_CONTACTS_CLIENT_TIME_MICROSECONDS, -1));
        assertEquals(Arrays.asList("Bea Friend"), ContactsTestSupport.storedBelugaContactNames());

        // Bea leaves the phone's contacts: the next upload's answer, the whole list, replaces the stored one.
        PhoneContactsProvider.install().add("Carl", "Stranger", "(415) 555-0101");
        BelugaTestSupport.succeed("set_beluga_contacts", new Bundle());
        assertEquals(Collections.emptyList(), ContactsTestSupport.storedBelugaContactNames());
    }
}
