/*
 * Checks periodic re-login. Signing up schedules the login alarm exactly one day after the
 * cookie's timestamp. When the alarm fires while the stored timestamp is more than a day old, the
 * app logs in again and gets a new cookie.
 */
package com.sylaza.beluga.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sylaza.beluga.prefs.BelugaSharedPreferences;
import com.sylaza.beluga.prefs.PrefKeys;
import com.sylaza.beluga.testing.BelugaTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReloginPeriodicRunnerTest {
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    private static final String ALARM = "com.sylaza.beluga.LOGIN_ALARM";

    @Test
    public void alarmLogsInAgainWhenCookieIsOld() throws Exception {
        BelugaTestSupport.signUp("Rel", "Ogin");
        AuthPrefsUtil authPrefs = BelugaTestSupport.get(AuthPrefsUtil.class);
        long cookieTime = authPrefs.getUserCookieTimestamp();
        String cookie = authPrefs.getUserCookie().getValue();
        // The alarm is scheduled some time after sign-up, so the test waits up to 10 s for it to
        // appear.
        BelugaTestSupport.idleUntil(() -> BelugaTestSupport.alarm(ALARM) != null, 10000);
        ShadowAlarmManager.ScheduledAlarm alarm = BelugaTestSupport.alarm(ALARM);
        // The trigger time is the cookie timestamp plus 86,400,000 ms.
        assertEquals(cookieTime + DAY_MS, alarm.getTriggerAtMs());

        // A day later the cookie is old and the alarm goes off.
        BelugaSharedPreferences.Editor editor = BelugaTestSupport.get(BelugaSharedPreferences.class).edit();
        // Setting the timestamp back one day makes the current cookie look a day old. Sending the
        // alarm's PendingIntent then runs what the alarm would run.
        editor.putLong(PrefKeys.USER_COOKIE_TIMESTAMP, cookieTime - DAY_MS);
        editor.commit();
        alarm.operation.send();
        // The new login writes a fresh timestamp, so the wait ends once it is later than the
        // backdated one. By then the cookie value must have changed.
        BelugaTestSupport.idleUntil(() -> authPrefs.getUserCookieTimestamp() > cookieTime - DAY_MS, 30000);
        assertNotEquals(cookie, authPrefs.getUserCookie().getValue());
        assertTrue(BelugaTestSupport.get(AuthenticationManager.class).hasRequiredAuth());
    }
}
