/*
 * Checks how PushManager picks its push type. A PushManager from the injector reads the
 * diagnostics push_service preference: "mqtt" and "c2dm" select their own type, while any other
 * value, "default" included, falls back to C2DM, and so does an empty preference. A PushManager
 * constructed directly from the injector's parts reports NONE even with "mqtt" stored, and it
 * hands out neither registration id.
 */
package com.sylaza.beluga.push;

import static com.sylaza.beluga.testing.BelugaTestSupport.app;
import static com.sylaza.beluga.testing.BelugaTestSupport.get;
import static com.sylaza.beluga.testing.BelugaTestSupport.injector;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.app.BelugaActivityBroadcaster;
import com.sylaza.beluga.app.BelugaAutomationConfig;
import com.sylaza.beluga.auth.AuthenticationManager;
import com.sylaza.beluga.notify.BelugaNotificationManager;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.pods.PodUpdateDeserializer;
import com.sylaza.beluga.push.PushManager.PushType;
import com.sylaza.beluga.push.c2dm.C2DMRegistrar;
import com.sylaza.beluga.push.mqtt.MqttRegistrar;
import com.google.inject.Key;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {
    @Test
    public void pushTypeFollowsTheConfigThenThePreferenceThenTheDefault() {
        PushManager pushManager = get(PushManager.class);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // Nothing stored: C2DM from API 8 on.
        assertEquals(PushType.C2DM, pushManager.getPushType());
        // Each pair is a stored value and the name of the expected type; "other" maps to C2DM
        // exactly like "default".
        String[][] cases = { { "mqtt", "MQTT" }, { "c2dm", "C2DM" }, { "default", "C2DM" }, { "other", "C2DM" } };
        for (String[] c : cases) {
            prefs.edit().putString("/beluga/diagnostics/push_service", c[0]).commit();
            // The stored value is the assertion message, so a failure names its case.
            assertEquals(c[0], PushType.valueOf(c[1]), pushManager.getPushType());
        }

        // A config without push: NONE whatever is stored, and no ids go to the server.
        prefs.edit().putString("/beluga/diagnostics/push_service", "mqtt").commit();
        // The service operation goes in as a Provider bound with the FromApplication qualifier,
        // not as an instance.
        PushManager noPush = new PushManager(app(), get(BelugaAutomationConfig.class), get(C2DMRegistrar.class),
                get(MqttRegistrar.class), get(PodUpdateDeserializer.class),
                injector().getProvider(Key.get(BelugaServiceOperation.class, FromApplication.class)),
                get(BelugaNotificationManager.class), get(BelugaActivityBroadcaster.class),
                get(AuthenticationManager.class));
        assertEquals(PushType.NONE, noPush.getPushType());
        // With NONE, both registration ids come back null, so none is sent.
        assertNull(noPush.getMqttRegistrationId());
        assertNull(noPush.getC2dmRegistrationId());
    }
}
