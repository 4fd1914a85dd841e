package com.sylaza.beluga.push;

import static com.sylaza.beluga.push.PushTestSupport.createPodWith;
import static com.sylaza.beluga.push.PushTestSupport.recordRequests;
import static com.sylaza.beluga.testing.BelugaTestSupport.PASSWORD;
import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.sylaza.beluga.auth.AuthPrefsUtil;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.push.c2dm.C2DMRegistrar;

import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class C2dmPushTest {
    private static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";

    private final PushTestSupport.Host host = new PushTestSupport.Host();

    /** Delivers a C2DM broadcast as the host does, and runs the service it starts. */
    private void hostBroadcast(Intent intent) {
        app().sendBroadcast(intent.addCategory(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        host.deliverStartedServices();
    }

    private static Intent findAction(List<Intent> intents, String action) {
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private static String regIdSent(List<HttpUriRequest> requests) {
        synchronized (requests) {
            for (HttpUriRequest request : requests) {
                Header header = request.getFirstHeader("X-Reg-Id");
                if (request.getURI().getPath().equals("/api/pods") && header != null) {
                    return header.getValue();
                }
            }
        }
        return null;
    }

    @Test
    public void registersStoresTheIdAndStitchesAPushedUpdate() {
        String friend = signUp("Fran", "Friend");
        signUp("Cal", "Cee");
        shadowOf(Looper.getMainLooper()).idle();

        // After login PushManager asks C2DM for an id.
        Intent register = findAction(host.deliverStartedServices(), REGISTER);
        assertNotNull(register);
        assertEquals("com.google.android.gsf", register.getPackage());
        assertNotNull(register.getParcelableExtra("app"));
        assertNotNull(register.getStringExtra("sender"));

        String podId = createPodWith(friend, "hello");
        final List<HttpUriRequest> requests = recordRequests();

        // C2DM answers with the id: it is stored and the forced fetch_pods sends it.
        String regId = "reg-" + System.nanoTime();
        hostBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", regId));
        idleUntil(() -> regIdSent(requests) != null, 20000);
        assertEquals(regId, regIdSent(requests));
        assertEquals(regId, get(C2DMRegistrar.class).getRegistrationId());

        // The friend sends an update; C2DM delivers it (C2DM's extras are strings).
        JSONObject update = new PushTestSupport.OtherUser(friend, PASSWORD).sendUpdate(podId, "pushed hello");
        hostBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("regid", regId)
                .putExtra("uid", get(AuthPrefsUtil.class).getMeUser().getId())
                .putExtra("type", "update")
                .putExtra("msg", "Fran: pushed hello")
                .putExtra("podid", podId)
                .putExtra("update", update.toString())
                .putExtra("partial", "false"));

        final DataCache dataCache = get(DataCache.class);
        idleUntil(() -> dataCache.getPodSummaryById(podId).getUpdateCount() == 2, 20000);
        assertEquals("pushed hello", dataCache.getPodSummaryById(podId).getLastUpdate().getText());

        final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 20000);
        List<Notification> notifications = shadowOf(nm).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("Fran: pushed hello", shadowOf(notifications.get(0)).getContentText().toString());

        idleUntil(() -> findAction(shadowOf(app()).getBroadcastIntents(), "com.sylaza.beluga.ACTION_POD_UPDATES_FOR_UI") != null, 20000);
        Intent refresh = findAction(shadowOf(app()).getBroadcastIntents(), "com.sylaza.beluga.ACTION_POD_UPDATES_FOR_UI");
        assertNotNull(refresh);
        assertEquals(podId, refresh.getStringExtra("podid"));
    }

    @Test
    public void registrationRetriesBackOffAndSuccessResetsIt() {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        final C2DMRegistrar registrar = get(C2DMRegistrar.class);
        host.deliverStartedServices();

        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (final long backoff : new long[] { 30000, 60000 }) {
            long now = SystemClock.elapsedRealtime();
            hostBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
                    .putExtra("error", "SERVICE_NOT_AVAILABLE"));
            idleUntil(() -> registrar.getBackoff() == backoff * 2, 10000);
            alarm = shadowOf(am).getNextScheduledAlarm();
            assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
            assertEquals(now + backoff, alarm.triggerAtTime);
        }

        // The alarm's RETRY broadcast registers again.
        try {
            alarm.operation.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idle();
            return findAction(host.deliverStartedServices(), REGISTER) != null;
        }, 10000);

        hostBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "r1"));
        idleUntil(() -> registrar.getBackoff() == 30000 && "r1".equals(registrar.getRegistrationId()), 10000);
    }
}
