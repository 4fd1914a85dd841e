package com.sylaza.beluga.push;

import android.provider.Settings;

import com.sylaza.beluga.app.TestBelugaApplication;

import java.util.UUID;

/**
 * The test application with a device id of its own. Every Robolectric run has the same ANDROID_ID,
 * and the stand-in server keys push registrations (and the broker its MQTT client ids) on the
 * device id, so runs that share them would take each other's pushes.
 */
public class UniqueDeviceApplication extends TestBelugaApplication {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
        super.onCreate();
    }
}
