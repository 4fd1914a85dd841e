/*
 * Drives the C2DM push path end to end under Robolectric. After sign-up, the app's REGISTER
 * start-service request is captured. A REGISTRATION broadcast carrying an id is then delivered as
 * the host would deliver it, and the id must turn up in the registrar and in the X-Reg-Id header
 * of the next /api/pods request. Next, a RECEIVE broadcast carrying another user's update must be
 * stitched into the cached pod, raise a notification and broadcast a UI refresh. hostBroadcast and
 * the shared Host carry each step, so the steps only work in this order.
 */
package com.sylaza.beluga.push;

import static com.sylaza.beluga.push.PushTestSupport.createPodWith;
import static com.sylaza.beluga.push.PushTestSupport.findAction;
import static com.sylaza.beluga.push.PushTestSupport.recordRequests;
import static com.sylaza.beluga.push.PushTestSupport.sent;
import static com.sylaza.beluga.testing.BelugaTestSupport.PASSWORD;
import static com.sylaza.beluga.testing.BelugaTestSupport.alarm;
import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.fire;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.idleUntil;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.sylaza.beluga.auth.AuthPrefsUtil;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.push.c2dm.C2DMRegistrar;

import java.util.List;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class C2dmPushTest {
    /**
     * Prefix of every C2DM action used here; REGISTER, REGISTRATION, RECEIVE and RETRY are
     * appended to it.
     */
    private static final String C2DM = "com.google.android.c2dm.intent.";
    private static final String UI_REFRESH = "com.sylaza.beluga.ACTION_POD_UPDATES_FOR_UI";

    /**
     * The Host keeps the services it created between calls, so C2DMReceiver is created once per
     * test and later intents go to that same instance.
     */
    private final PushTestSupport.Host host = new PushTestSupport.Host();

    /** Delivers a C2DM broadcast as the host does, and runs the service it starts. */
    private void hostBroadcast(Intent intent) {
        // The app's package name is added as the category, as the host adds it to C2DM broadcasts.
        app().sendBroadcast(intent.addCategory(app().getPackageName()));
        // Idling the main looper runs the receiver, which starts a service; only after that can
        // deliverStartedServices find the intent.
        shadowOf(Looper.getMainLooper()).idle();
        // The intents for other packages that this returns are dropped here, since no step after a
        // broadcast looks at them.
        host.deliverStartedServices();
    }

    @Test
    public void registersStoresTheIdAndStitchesAPushedUpdate() {
        String friend = signUp("Fran", "Friend");
        signUp("Cal", "Cee");
        // Lets the login's work post its registration request before the queue is drained below.
        shadowOf(Looper.getMainLooper()).idle();

        // After login PushManager asks C2DM for an id.
        Intent register = findAction(host.deliverStartedServices(), C2DM + "REGISTER");
        // REGISTER targets another package, so deliverStartedServices returns it instead of
        // running it.
        assertEquals("com.google.android.gsf", register.getPackage());
        assertNotNull(register.getParcelableExtra("app"));
        assertNotNull(register.getStringExtra("sender"));

        // C2DM answers with the id: it is stored and the forced fetch_pods sends it.
        String podId = createPodWith(friend, "hello");
        List<HttpUriRequest> requests = recordRequests();
        // nanoTime makes the id unique, so a match below can only come from this broadcast.
        String regId = "reg-" + System.nanoTime();
        hostBroadcast(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", regId));
        // Polls up to 20 seconds while the app's threads add to the synchronized list; the forced
        // fetch sends the id as a header.
        idleUntil(() -> sent(requests, "/api/pods", "X-Reg-Id") != null, 20000);
        assertEquals(regId, sent(requests, "/api/pods", "X-Reg-Id"));
        assertEquals(regId, get(C2DMRegistrar.class).getRegistrationId());

        // The friend sends an update; C2DM delivers it (its extras are strings).
        JSONObject update = PushTestSupport.otherUserSends(friend, PASSWORD, podId, "pushed hello");
        // Every extra is a string, even partial, as C2DM delivers them; uid is the signed-in
        // user's id.
        hostBroadcast(new Intent(C2DM + "RECEIVE").putExtra("regid", regId)
                .putExtra("uid", get(AuthPrefsUtil.class).getMeUser().getId())
                .putExtra("type", "update").putExtra("msg", "Fran: pushed hello").putExtra("podid", podId)
                .putExtra("update", update.toString()).putExtra("partial", "false"));

        DataCache dataCache = get(DataCache.class);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Update count 2 is the pod's first "hello" plus the pushed one; all three effects are
        // awaited together because they may arrive in any order.
        idleUntil(() -> dataCache.getPodSummaryById(podId).getUpdateCount() == 2
                && !shadowOf(nm).getAllNotifications().isEmpty()
                && findAction(shadowOf(app()).getBroadcastIntents(), UI_REFRESH) != null, 20000);
        assertEquals("pushed hello", dataCache.getPodSummaryById(podId).getLastUpdate().getText());
        assertEquals("Fran: pushed hello",
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());
        assertEquals(podId, findAction(shadowOf(app()).getBroadcastIntents(), UI_REFRESH).getStringExtra("podid"));
    }

    @Test
    public void registrationRetriesBackOffAndSuccessResetsIt() {
        C2DMRegistrar registrar = get(C2DMRegistrar.class);
        host.deliverStartedServices();

        // Holds the last alarm seen so it can be fired after the loop.
        ShadowAlarmManager.ScheduledAlarm retry = null;
        // Each SERVICE_NOT_AVAILABLE error schedules a retry after the current backoff and then
        // doubles it: 30000 gives an alarm at now+30000 and a backoff of 60000, then 60000 gives
        // now+60000 and 120000.
        for (long backoff : new long[] { 30000, 60000 }) {
            // Read before the broadcast; the exact comparison below holds only while the elapsed
            // clock does not advance during delivery.
            long now = SystemClock.elapsedRealtime();
            hostBroadcast(new Intent(C2DM + "REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
            idleUntil(() -> registrar.getBackoff() == backoff * 2, 10000);
            retry = alarm(C2DM + "RETRY");
            assertEquals(AlarmManager.ELAPSED_REALTIME, retry.type);
            assertEquals(now + backoff, retry.triggerAtTime);
        }

        // The alarm's RETRY broadcast registers again; a registration resets the backoff.
        fire(retry);
        // Firing sends RETRY, which makes the app ask for registration again; that REGISTER comes
        // back among the other-package intents.
        idleUntil(() -> findAction(host.deliverStartedServices(), C2DM + "REGISTER") != null, 10000);
        hostBroadcast(new Intent(C2DM + "REGISTRATION").putExtra("registration_id", "r1"));
        // A successful registration puts the backoff back at its starting 30000 and stores the new
        // id.
        idleUntil(() -> registrar.getBackoff() == 30000 && "r1".equals(registrar.getRegistrationId()), 10000);
    }
}
