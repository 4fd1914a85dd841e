/*
 * Exercises MqttPushService against a running broker. Setting the push_service preference to mqtt
 * starts the service through the shared Host, and the keep-alive alarm shows it is running. The
 * home screen's refresh then sends the MQTT id, and another user's update comes back over the
 * broker. Other tests drive the service directly: onMqttUpdate filters messages by uid and
 * _mqttid, keep-alive alarms publish the device id, a second client taking the device's id brings
 * a reconnect, and scheduleReconnect backs off until onConnected resets it. The @After hook
 * destroys the service, so it does not outlive its test.
 */
package com.sylaza.beluga.push.mqtt;

import static com.sylaza.beluga.push.PushTestSupport.createPodWith;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sylaza.beluga.R;
import com.sylaza.beluga.auth.AuthPrefsUtil;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.home.HomeActivity;
import com.sylaza.beluga.push.PushManager;
import com.sylaza.beluga.push.PushTestSupport;
import com.sylaza.beluga.push.UniqueDeviceApplication;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpUriRequest;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The application class gives each run its own ANDROID_ID, so device-keyed registrations and MQTT
 * client ids do not collide between runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = UniqueDeviceApplication.class)
public class MqttPushServiceTest {
    /** The broker, reached through the hosts-file setting as the app reaches it. */
    private static final String BROKER = "tcp://mqtt.broker.example:1883";

    /**
     * The Host keeps the created MqttPushService between calls and destroys it itself once the
     * service has stopped itself.
     */
    private final PushTestSupport.Host host = new PushTestSupport.Host();
    private final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void stopService() {
        // Runs onDestroy on a still-live service; it does nothing when the Host already destroyed
        // it or never created one.
        host.destroy(MqttPushService.class);
    }

    private void setPushService(String value) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("/beluga/diagnostics/push_service", value).commit();
        // The preference change starts or stops the service, but the service only acts once its
        // started intent is delivered here.
        host.deliverStartedServices();
    }

    private String text() {
        // Content text of the first posted notification.
        return shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString();
    }

    @Test
    public void connectsSubscribesAndDeliversAnotherUsersUpdate() {
        String friend = signUp("Fran", "Friend");
        signUp("Mo", "Mqtt");
        String podId = createPodWith(friend, "hello");
        host.deliverStartedServices();

        // The push service preference set to MQTT starts the service, which connects and subscribes.
        setPushService("mqtt");
        // A scheduled keep-alive alarm is taken as the sign that the service is up.
        idleUntil(() -> alarm(MqttPushService.ACTION_KEEPALIVE) != null, 20000);
        ShadowAlarmManager.ScheduledAlarm keepAlive = alarm(MqttPushService.ACTION_KEEPALIVE);
        assertEquals(AlarmManager.RTC_WAKEUP, keepAlive.type);
        // 28 minutes, 1,680,000 ms, between repeating wake-ups.
        assertEquals(28 * 60 * 1000L, keepAlive.interval);

        // The home screen's refresh sends the MQTT id; then the friend sends an update.
        List<HttpUriRequest> requests = recordRequests();
        // setup takes the activity through create, start and resume, so its options menu exists
        // for clickMenuItem.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf((Activity) home).clickMenuItem(R.id.refresh);
        String mqttId = get(MqttRegistrar.class).getRegistrationId();
        // The id must reach the server before the friend's update is sent, or the push would have
        // nowhere to go.
        idleUntil(() -> mqttId.equals(sent(requests, "/api/pods", "X-Mqtt")), 20000);
        PushTestSupport.otherUserSends(friend, PASSWORD, podId, "over mqtt");

        DataCache dataCache = get(DataCache.class);
        idleUntil(() -> dataCache.getPodSummaryById(podId).getUpdateCount() == 2
                && !shadowOf(nm).getAllNotifications().isEmpty(), 20000);
        assertEquals("over mqtt", dataCache.getPodSummaryById(podId).getLastUpdate().getText());
        // Only the ending is checked; the text ahead of the update's text is left unchecked.
        assertTrue(text().endsWith("over mqtt"));

        // Back to C2DM: the service stops, disconnects and ends its keep-alives.
        setPushService("c2dm");
        // The keep-alive alarm disappearing is the sign that the service stopped and cancelled it.
        idleUntil(() -> alarm(MqttPushService.ACTION_KEEPALIVE) == null, 10000);
    }

    @Test
    public void acceptsOnlyTheMeUsersMessagesAndEachMqttIdOnce() {
        // Signing up creates the me user, whose id replaces ME in the messages.
        signUp("Ace", "Accept");
        String me = get(AuthPrefsUtil.class).getMeUser().getId();
        // Built outside the Host and never given startCommand, so only onCreate ran before the
        // messages are fed in.
        MqttPushService service = Robolectric.buildService(MqttPushService.class).create().get();
        // The first message has another uid, the second has no _mqttid, the third is accepted, and
        // the fourth repeats m1; only "first pod" should be shown.
        String[] messages = {
            "{'uid':'someone-else','_mqttid':'m0','type':'newpod','msg':'not mine','podid':'p0'}",
            "{'uid':'ME','type':'newpod','msg':'no id','podid':'p0'}",
            "{'uid':'ME','_mqttid':'m1','type':'newpod','msg':'first pod','podid':'p1'}",
            "{'uid':'ME','_mqttid':'m1','type':'newpod','msg':'repeat','podid':'p2'}",
        };
        for (String message : messages) {
            // Single quotes become double quotes to make valid JSON, and ME becomes the real user
            // id.
            service.onMqttUpdate(message.replace('\'', '"').replace("ME", me));
        }
        // Runs the work the accepted message posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first pod", text());
        // The repeated message with the fresh id m2 is accepted; together with the earlier one it
        // gives two new pods, which are combined into one summary.
        service.onMqttUpdate(messages[3].replace('\'', '"').replace("ME", me).replace("m1", "m2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You were added to 2 pods.", text());
    }

    @Test
    public void keepAlivesPublishAndALostConnectionComesBack() throws Exception {
        get(MqttRegistrar.class).actionStart();
        // actionStart only requests the service; delivering the started intent makes it connect.
        host.deliverStartedServices();
        idleUntil(() -> alarm(MqttPushService.ACTION_KEEPALIVE) != null, 20000);
        // The device id serves as the app's MQTT client id and as the keep-alive topic prefix.
        String deviceId = get(PushManager.class).getShortUniqueIdForDevice();

        // The keep-alive alarm publishes the device id to <device id>/keepalive.
        BlockingQueue<String> keepAlives = new LinkedBlockingQueue<>();
        // The random suffix keeps the watcher's client id apart from the app's.
        MqttClient watcher = new MqttClient(BROKER, "watch-" + UUID.randomUUID().toString().substring(0, 8),
                new MemoryPersistence());
        watcher.connect();
        // Subscribes before the alarm fires, so the published keep-alive is not missed.
        watcher.subscribe(deviceId + "/keepalive", (topic, message) -> keepAlives.add(new String(message.getPayload(), "UTF-8")));
        fire(alarm(MqttPushService.ACTION_KEEPALIVE));
        // The alarm's intent starts the service with the keep-alive action; delivering it triggers
        // the publish.
        host.deliverStartedServices();
        // poll waits up to 10 seconds and returns null on timeout, which fails the comparison.
        assertEquals(deviceId, keepAlives.poll(10, TimeUnit.SECONDS));
        watcher.disconnect();
        watcher.close();

        // Another client takes the device's client id, so the broker drops the app's connection:
        // the manager connects again at once, which in turn drops the intruder.
        MqttClient intruder = new MqttClient(BROKER, deviceId, new MemoryPersistence());
        // Connecting with the device's client id makes the broker drop the app's connection.
        intruder.connect();
        idleUntil(() -> !intruder.isConnected(), 10000);
        // Forces the close, since the client is already disconnected.
        intruder.close(true);
    }

    @Test
    public void reconnectsBackOffUpToHalfAnHourAndAConnectionResetsIt() {
        MqttPushService service = Robolectric.buildService(MqttPushService.class).create().get();
        // Each call multiplies the interval by 4, from 40000 up to a 1800000 cap: 640000 × 4 =
        // 2,560,000 is capped to 1,800,000, and the next call stays there.
        for (long interval : new long[] { 40000, 160000, 640000, 1800000, 1800000 }) {
            assertReconnectIn(service, interval);
        }
        // A connection resets the interval, so the next reconnect comes after 40000 again.
        service.onConnected();
        assertReconnectIn(service, 40000);
        service.cancelReconnect();
        // Cancelling removes the pending reconnect alarm.
        assertNull(alarm(MqttPushService.ACTION_RECONNECT));
    }

    private void assertReconnectIn(MqttPushService service, long interval) {
        // The service reads the wall clock itself, so the trigger time must fall within before +
        // interval and after + interval.
        long before = System.currentTimeMillis();
        service.scheduleReconnect();
        long after = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(MqttPushService.ACTION_RECONNECT);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.triggerAtTime >= before + interval && alarm.triggerAtTime <= after + interval);
    }
}
