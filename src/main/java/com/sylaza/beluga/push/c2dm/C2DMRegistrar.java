package com.sylaza.beluga.push.c2dm;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.google.inject.Inject;

/**
 * Registers with and unregisters from C2DM, and keeps the registration id and the retry backoff.
 * The answers arrive as REGISTRATION broadcasts, handled by C2DMReceiver.
 */
public class C2DMRegistrar {
  private static final String TAG = "C2DMRegistrar";

  static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
  static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
  static final String EXTRA_SENDER = "sender";
  static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
  /** The package of the Google services that carry C2DM. */
  static final String GSF_PACKAGE = "com.google.android.gsf";

  /** The account the server sends C2DM messages from. */
  static final String SENDER_ID = "push@podservice.example";

  static final String PREFERENCE = "com.sylaza.beluga.push.c2dm";
  static final String REGISTRATION_ID = "dm_registration";
  static final String BACKOFF = "backoff";
  static final long DEFAULT_BACKOFF_MS = 30000;

  private final Context context;
  private final BelugaFlurry belugaFlurry;

  @Inject
  C2DMRegistrar(@FromApplication Context context, BelugaFlurry belugaFlurry) {
    this.context = context;
    this.belugaFlurry = belugaFlurry;
  }

  /**
   * Asks C2DM for a registration id. The "app" extra identifies this package to the service.
   */
  public void register() {
    Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
    registrationIntent.setPackage(GSF_PACKAGE);
    registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
        PendingIntent.getBroadcast(context, 0, new Intent(), 0));
    registrationIntent.putExtra(EXTRA_SENDER, SENDER_ID);
    ComponentName componentName = context.startService(registrationIntent);
    BLog.d(TAG, "register: " + componentName);
    belugaFlurry.reportC2dmRegistrationAttempt(componentName);
  }

  public void unregister() {
    Intent unregIntent = new Intent(REQUEST_UNREGISTRATION_INTENT);
    unregIntent.setPackage(GSF_PACKAGE);
    unregIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
        PendingIntent.getBroadcast(context, 0, new Intent(), 0));
    context.startService(unregIntent);
  }

  /**
   * @return the stored registration id, or "" when there is none.
   */
  public synchronized String getRegistrationId() {
    return getPrefs().getString(REGISTRATION_ID, "");
  }

  /**
   * Stores the id C2DM gave; a successful registration also resets the retry backoff.
   */
  public synchronized void setRegistrationId(String registrationId) {
    SharedPreferences.Editor editor = getPrefs().edit();
    editor.putString(REGISTRATION_ID, registrationId);
    editor.putLong(BACKOFF, DEFAULT_BACKOFF_MS);
    editor.commit();
  }

  public synchronized void clearRegistrationId() {
    SharedPreferences.Editor editor = getPrefs().edit();
    editor.putString(REGISTRATION_ID, "");
    editor.commit();
  }

  /**
   * The server rejected the id, so it is dropped and the next ensureRegistered registers again.
   */
  public void notifyBadRegistrationId() {
    BLog.w(TAG, "Server reported a bad registration id");
    clearRegistrationId();
  }

  public synchronized long getBackoff() {
    return getPrefs().getLong(BACKOFF, DEFAULT_BACKOFF_MS);
  }

  public synchronized void setBackoff(long backoff) {
    SharedPreferences.Editor editor = getPrefs().edit();
    editor.putLong(BACKOFF, backoff);
    editor.commit();
  }

  private SharedPreferences getPrefs() {
    return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
  }
}
