/*
 * Tests notifications through the Robolectric shadow of the system NotificationManager. One test
 * posts notifications via PushManager, taps them and resolves the started intent to an activity.
 * The other drives BelugaNotificationManager directly and checks how the text, the target URI,
 * sound, vibration and light change as updates pile up and as keys in the default shared
 * preferences are switched. The helpers only ever read the first posted notification, so each
 * assertion sees whatever is shown at that moment.
 */
package com.sylaza.beluga.notify;

import static com.sylaza.beluga.push.PushTestSupport.createPodWith;
import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.PodUpdateDeserializer;
import com.sylaza.beluga.podview.PodViewActivity;
import com.sylaza.beluga.push.PushManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BelugaNotificationManagerTest {
    private final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Both fields come from the application context, so the test reads the same notification
     * service and preference file that the notifying code acts on.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

    /**
     * Returns null when nothing is posted, so assertNull(shown()) is how the tests check that a
     * notification was suppressed or cleared.
     */
    private Notification shown() {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    private String text() {
        return shadowOf(shown()).getContentText().toString();
    }

    private String target() {
        // Reads the data URI of the intent saved inside the content PendingIntent, which is the
        // screen a tap would open, without sending it.
        return shadowOf(shown().contentIntent).getSavedIntent().getDataString();
    }

    /** Taps the notification; returns the intent of the activity it starts. */
    private Intent tap() throws PendingIntent.CanceledException {
        // Sending the PendingIntent records an activity start on the shadow application, and
        // getNextStartedActivity pops that start.
        shown().contentIntent.send();
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void tappingTheNotificationOpensThePodOrThePodList() throws Exception {
        String friend = signUp("Fran", "Friend");
        signUp("Nia", "Note");
        String podId = createPodWith(friend, "hello");

        get(PushManager.class).notifyNewPod("Fran started a pod", podId);
        Intent opened = tap();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("content://sylaza.com/pod/" + podId, opened.getDataString());
        assertEquals(PodViewActivity.class.getName(),
                app().getPackageManager().resolveActivity(opened, 0).activityInfo.name);
        PodViewActivity pod = Robolectric.buildActivity(PodViewActivity.class, opened).setup().get();
        assertFalse(pod.isFinishing());
        // Once the pod view is up, no notification remains posted, so reaching the pod clears its
        // alert.
        assertNull(shown());

        // A friend joining: the notification opens the pod list.
        get(PushManager.class).notifyNewUser("Gus joined");
        opened = tap();
        assertEquals("content://sylaza.com/pods", opened.getDataString());
        assertEquals(HomeActivity.class.getName(),
                app().getPackageManager().resolveActivity(opened, 0).activityInfo.name);
    }

    @Test
    public void notificationsFollowThePreferencesAndPerPodAlerts() throws Exception {
        BelugaNotificationManager manager = get(BelugaNotificationManager.class);
        PodUpdateDeserializer deserializer = get(PodUpdateDeserializer.class);
        PodUpdate inP1 = deserializer.deserialize("p1", new JSONObject("{\"ct\":1,\"i\":0,\"text\":\"a\"}"));
        // The two updates belong to different pods, p1 and p2, so the summary can move from a
        // single-pod target to the pod list.
        PodUpdate inP2 = deserializer.deserialize("p2", new JSONObject("{\"ct\":2,\"i\":0,\"text\":\"b\"}"));

        // Defaults: sound, vibration and light; one update shows its message and opens its pod.
        manager.notifyNewUpdate("one", inP1);
        assertEquals("one", text());
        assertEquals("content://sylaza.com/pod/p1", target());
        Notification n = shown();
        assertTrue(n.sound != null || (n.defaults & Notification.DEFAULT_SOUND) != 0);
        assertTrue(n.vibrate != null && (n.flags & Notification.FLAG_SHOW_LIGHTS) != 0);
        manager.notifyNewUpdate("two", inP1);
        // A second update in the same pod replaces the message with a count of 2 and still opens
        // p1.
        assertEquals("2 new updates", text());
        assertEquals("content://sylaza.com/pod/p1", target());
        manager.notifyNewUpdate("three", inP2);
        // The third update is in p2, so the count reaches 3 and the target becomes the pod list
        // because the updates now span two pods.
        assertEquals("3 new updates", text());
        assertEquals("content://sylaza.com/pods", target());
        manager.notifyNewPod("new pod", "p3");
        // A new pod after three updates gives a combined text with both counts, 1 pod and 3
        // messages.
        assertEquals("You were added to 1 pods and you have 3 new messages", text());
        manager.clearNotifications();
        assertNull(shown());

        // A pod's alerts off: its updates and its arrival are not shown.
        prefs.edit().putBoolean("/preferences/notifications/pods/p1/enabled", false).commit();
        // The per-pod key is built from the pod id, and it mutes both kinds of notification for
        // p1.
        manager.notifyNewUpdate("muted", inP1);
        manager.notifyNewPod("muted", "p1");
        assertNull(shown());

        // Sound, vibration and light off.
        prefs.edit().putBoolean("/preferences/notifications/sound_enabled", false)
                .putBoolean("/preferences/notifications/vibrate_enabled", false)
                .putBoolean("/preferences/notifications/led_enabled", false).commit();
        // p2 is not muted, so this notification shows, and it must carry no sound, no vibration
        // pattern and no light flag.
        manager.notifyNewPod("quiet", "p2");
        n = shown();
        assertEquals("quiet", text());
        assertEquals("content://sylaza.com/pod/p2", target());
        assertTrue(n.sound == null && (n.defaults & Notification.DEFAULT_SOUND) == 0);
        assertTrue(n.vibrate == null && (n.flags & Notification.FLAG_SHOW_LIGHTS) == 0);
        manager.clearNotifications();

        // Friends joining, then everything, switched off.
        prefs.edit().putBoolean("/preferences/notifications/new_user_notifications", false).commit();
        manager.notifyNewUser("joined");
        assertNull(shown());
        // The master enabled switch wins even with new-user notifications back on, so none of the
        // three kinds appears.
        prefs.edit().putBoolean("/preferences/notifications/new_user_notifications", true)
                .putBoolean("/preferences/notifications/enabled", false).commit();
        manager.notifyNewUser("joined");
        manager.notifyNewUpdate("off", inP2);
        manager.notifyNewPod("off", "p4");
        assertNull(shown());
    }
}
