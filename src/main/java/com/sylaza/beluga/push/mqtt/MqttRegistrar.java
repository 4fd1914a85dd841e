/*
 * Keeps a random registration id in a private preferences file, creating one the first time it is
 * read, and records when it was last cleared; it also drives MqttPushService by sending it start,
 * stop and keep-alive intents. The preference methods are synchronized on the instance, so the
 * read-then-create step in getRegistrationId cannot interleave with clearRegistrationId or
 * setRegistrationId. An empty string under "dm_registration" means no id is set.
 */
package com.sylaza.beluga.push.mqtt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.common.Base64;
import com.sylaza.beluga.common.StringUtil;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.google.inject.Inject;

import java.security.SecureRandom;

public class MqttRegistrar {
    static final String LAST_REGISTRATION_CHANGE = "last_registration_change";

    private final Context context;
    private final BelugaFlurry belugaFlurry;

    /**
     * Created once in the constructor and used only by createNewRegistrationId.
     */
    private final SecureRandom secureRandom;

    static final String PREFERENCE = "com.sylaza.beluga.push.mqtt";

    @Inject
    MqttRegistrar(@FromApplication Context context, BelugaFlurry belugaFlurry) {
        this.context = context;
        this.belugaFlurry = belugaFlurry;

        secureRandom = new SecureRandom();
    }

    /**
     * Get the registration id, creating and storing a new one if none is set.
     *
     * @return the registration ID
     */
    public synchronized String getRegistrationId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        String registrationId = prefs.getString("dm_registration", "");

        // A missing key reads as "", so both the first run and a cleared id lead here, and a new
        // id is generated and stored.
        if(StringUtil.isEmptyOrNull(registrationId)) {
            registrationId = createNewRegistrationId();
            setRegistrationId(registrationId);
        }

        return registrationId;
    }

    /**
     * Get the time of the last registration change.
     *
     * @return the timestamp.
     */
    public synchronized long getLastRegistrationChange() {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        // Returns 0 if clearRegistrationId has never run.
        return prefs.getLong(LAST_REGISTRATION_CHANGE, 0);
    }

    /**
     * Clear the registration ID and record the time of the change.
     */
    public synchronized void clearRegistrationId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Writes "" rather than removing the key; the next getRegistrationId call treats it as
        // unset and makes a new id.
        editor.putString("dm_registration", "");
        editor.putLong(LAST_REGISTRATION_CHANGE, System.currentTimeMillis());
        editor.commit();
    }

    synchronized void setRegistrationId(String registrationId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("dm_registration", registrationId);
        editor.commit();
    }

    private String createNewRegistrationId() {
        // 64 bytes from SecureRandom make the id hard to guess.
        byte[] buffer = new byte[64];
        secureRandom.nextBytes(buffer);

        return Base64.encodeToString(buffer, 10);
    }

    public void actionStart() {
        final Intent registrarIntent = new Intent(context, MqttPushService.class);
        registrarIntent.setAction(MqttPushService.ACTION_START);
        // MqttPushService.onStart sees ACTION_START and calls start(), which returns early if the
        // service is already started.
        context.startService(registrarIntent);
    }

    public void actionStop() {
        final Intent registrarIntent = new Intent(context, MqttPushService.class);
        registrarIntent.setAction(MqttPushService.ACTION_STOP);
        // On ACTION_STOP the service disconnects and then calls stopSelf.
        context.startService(registrarIntent);
    }

    public void actionPing() {
        final Intent registrarIntent = new Intent(context, MqttPushService.class);
        registrarIntent.setAction(MqttPushService.ACTION_KEEPALIVE);
        context.startService(registrarIntent);
    }
}
