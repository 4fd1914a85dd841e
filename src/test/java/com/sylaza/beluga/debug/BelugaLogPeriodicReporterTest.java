/*
 * Checks the periodic log reporter in three steps. The app schedules its alarm at start, a
 * finished session's log file is uploaded and then deleted, and firing the alarm schedules the
 * next check. sessionFiles lists the files whose names start with "session-" in the session_log
 * directory under the app's files directory. The test records HTTP requests after sign-up and
 * opens and closes the home screen to end a session. It then polls until the file is gone and an
 * upload request was made, fires the first alarm and polls for the rescheduled one.
 */
package com.sylaza.beluga.debug;

import static com.sylaza.beluga.push.PushTestSupport.recordRequests;
import static com.sylaza.beluga.testing.BelugaTestSupport.alarm;
import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.fire;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import com.sylaza.beluga.home.HomeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class BelugaLogPeriodicReporterTest {
    /**
     * The alarm's action, used to find it among the scheduled alarms.
     */
    private static final String ALARM = "com.sylaza.beluga.BELUGA_LOG_REPORTER_ALARM";

    private static List<File> sessionFiles() {
        // listFiles gives null when the directory does not exist, which counts as no sessions.
        File[] files = new File(app().getFilesDir(), "session_log").listFiles();
        List<File> sessions = new ArrayList<>();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().startsWith("session-")) {
                sessions.add(f);
            }
        }
        return sessions;
    }

    @Test
    public void theAppSchedulesTheReporterAndItUploadsTheSessionLogs() {
        // The app's start set the reporter's first check, 2 minutes on.
        final ShadowAlarmManager.ScheduledAlarm first = alarm(ALARM);
        assertEquals(AlarmManager.RTC, first.type);
        // The trigger time must be within 10 seconds of now plus 120000 ms.
        assertTrue(Math.abs(first.triggerAtTime - System.currentTimeMillis() - 2 * 60 * 1000) < 10000);

        signUp("Lou", "Logger");
        final List<HttpUriRequest> requests = recordRequests();
        // A session ends (the home screen opens and closes): its log is uploaded and deleted.
        Robolectric.buildActivity(HomeActivity.class).setup().pause().stop().destroy();
        final List<File> closed = sessionFiles();
        // Closing the home screen leaves exactly one finished session file.
        assertEquals(1, closed.size());
        // The recorded list is copied before streaming, so requests added in the background are
        // not appended during the iteration.
        idleUntil(() -> !closed.get(0).exists() && new ArrayList<>(requests).stream()
                .anyMatch(r -> "/api/uploadLog".equals(r.getURI().getPath())), 20000);

        // The alarm checks again; the next check is an hour later.
        fire(first);
        // Firing the alarm removes it from the scheduled alarms, so a non-null lookup means a new
        // one was set.
        idleUntil(() -> alarm(ALARM) != null, 20000);
        long next = alarm(ALARM).triggerAtTime - System.currentTimeMillis();
        // The next check must be within 10 seconds of 3600000 ms from now.
        assertTrue(Math.abs(next - 60 * 60 * 1000) < 10000);
    }
}
