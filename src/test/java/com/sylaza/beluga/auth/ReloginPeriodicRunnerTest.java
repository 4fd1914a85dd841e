package com.sylaza.beluga.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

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

    private static ShadowAlarmManager.ScheduledAlarm loginAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) BelugaTestSupport.app()
                .getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if ("com.sylaza.beluga.LOGIN_ALARM".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void alarmLogsInAgainWhenCookieIsOld() throws Exception {
        BelugaTestSupport.signUp("Rel", "Ogin");
        AuthPrefsUtil authPrefs = BelugaTestSupport.get(AuthPrefsUtil.class);
        long cookieTime = authPrefs.getUserCookieTimestamp();
        String cookie = authPrefs.getUserCookie().getValue();
        BelugaTestSupport.idleUntil(() -> loginAlarm() != null, 10000);
        ShadowAlarmManager.ScheduledAlarm alarm = loginAlarm();
        assertEquals(cookieTime + DAY_MS, alarm.getTriggerAtMs());

        // A day later the cookie is old and the alarm goes off.
        BelugaSharedPreferences.Editor editor = BelugaTestSupport.get(BelugaSharedPreferences.class).edit();
        editor.putLong(PrefKeys.USER_COOKIE_TIMESTAMP, cookieTime - DAY_MS);
        editor.commit();
        alarm.operation.send();
        BelugaTestSupport.idleUntil(() -> authPrefs.getUserCookieTimestamp() > cookieTime - DAY_MS, 30000);
        assertNotEquals(cookie, authPrefs.getUserCookie().getValue());
        assertTrue(BelugaTestSupport.get(AuthenticationManager.class).hasRequiredAuth());
    }
}
