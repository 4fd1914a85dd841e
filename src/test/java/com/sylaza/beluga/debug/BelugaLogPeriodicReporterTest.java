package com.sylaza.beluga.debug;

import static com.sylaza.beluga.push.PushTestSupport.recordRequests;
import static com.sylaza.beluga.testing.BelugaTestSupport.alarm;
import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.fire;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.sylaza.beluga.home.HomeActivity;

import java.io.File;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BelugaLogPeriodicReporterTest {
    private static final String ALARM = "com.sylaza.beluga.BELUGA_LOG_REPORTER_ALARM";

    private static int sessionFiles() {
        File[] files = new File(app().getFilesDir(), "session_log").listFiles();
        int count = 0;
        for (File f : files == null ? new File[0] : files) {
            count += f.getName().startsWith("session-") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theReporterAlarmUploadsTheSessionLogs() {
        signUp("Lou", "Logger");
        // A session: the home screen opens and closes, which closes its log file.
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
        assertEquals(1, sessionFiles());

        // The reporter switched on sets its alarm (2 minutes); the alarm uploads the logs.
        get(BelugaLogPeriodicReporter.class).setEnabled(true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(ALARM);
        assertEquals(AlarmManager.RTC, alarm.type);
        assertTrue(Math.abs(alarm.triggerAtTime - System.currentTimeMillis() - 2 * 60 * 1000) < 10000);

        final List<HttpUriRequest> requests = recordRequests();
        fire(alarm);
        // Uploaded files are deleted; the next check is an hour later.
        idleUntil(() -> sessionFiles() == 0 && alarm(ALARM) != null, 20000);
        assertEquals("/api/uploadLog", requests.get(0).getURI().getPath());
        long next = alarm(ALARM).triggerAtTime - System.currentTimeMillis();
        assertTrue(Math.abs(next - 60 * 60 * 1000) < 10000);
    }
}
