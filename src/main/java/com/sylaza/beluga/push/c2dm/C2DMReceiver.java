/*
 * Runs each C2DM intent that the broadcast receiver forwards on the intent service's worker thread
 * while a shared partial wake lock is held. runIntentInService acquires the lock and starts the
 * service, and onHandleIntent releases it in a finally block, so each forwarded intent pairs one
 * acquire with one release. Registration callbacks store or clear the id through the registrar and
 * report to analytics; on SERVICE_NOT_AVAILABLE they also schedule a retry alarm with a doubling
 * backoff. Incoming messages must match the current registration id and the logged-in user before
 * PushManager is told about them.
 */
package com.sylaza.beluga.push.c2dm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.sylaza.beluga.auth.AuthPrefsUtil;
import com.sylaza.beluga.common.BelugaWakeLockManager;
import com.sylaza.beluga.debug.BLog;
import com.sylaza.beluga.flurry.BelugaFlurry;
import com.sylaza.beluga.notify.BelugaNotificationManager;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.push.PushManager;
import com.google.common.base.Objects;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import roboguice.application.RoboApplication;
import roboguice.service.RoboIntentService;

/**
 * This class handles C2DM intents in onHandleIntent() so that it can acquire a wakelock
 * during the duration of those operation.  This allows us to complete the handling of those
 * intents without the phone timing out before we're done (e.g. by needing to redownload the
 * list of pods).
 */
public class C2DMReceiver extends RoboIntentService {

  /**
   * The retry alarm set in handleRegistration broadcasts this action, and when it comes back here
   * it calls register() again.
   */
  private static final String C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";
  private static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
  public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";

  public static final String EXTRA_UNREGISTERED = "unregistered";
  public static final String EXTRA_ERROR = "error";
  public static final String EXTRA_REGISTRATION_ID = "registration_id";

  public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
  public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
  public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
  public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
  public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
  public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
  public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";

  /**
   * Tag given to the wake lock manager when the singleton holder creates the lock.
   */
  private static final String WAKELOCK_KEY = "C2DM_LIB";


  private static final String TAG = "C2DMReceiver";

  /**
   * Same singleton instance that runIntentInService fetched from the application injector, so the
   * release here matches the acquire made there.
   */
  @Inject private C2DMReceiverWakeLockHolder c2DMReceiverWakeLockHolder;
  @Inject private C2DMRegistrar c2dmRegistrar;
  @Inject private AuthPrefsUtil authPrefsUtil;
  @Inject private BelugaFlurry belugaFlurry;
  @Inject private BelugaNotificationManager belugaNotificationManager;
  @Inject private PushManager pushManager;

  public C2DMReceiver() {
    super("C2DMReceiver");
  }

  @Override public void onCreate() {
    super.onCreate();
  }

  /**
   * Actions other than the three known ones do nothing, but the wake lock is still released.
   */
  @Override public final void onHandleIntent(Intent intent) {
    try {
      Context context = getApplicationContext();
      if (intent.getAction().equals(REGISTRATION_CALLBACK_INTENT)) {
        handleRegistration(context, intent);
      } else if (intent.getAction().equals(C2DM_INTENT)) {
        onMessage(context, intent);
      } else if (intent.getAction().equals(C2DM_RETRY)) {
        c2dmRegistrar.register();
      }
    } finally {
      // Release the power lock, so phone can get back to sleep.
      c2DMReceiverWakeLockHolder.wakeLock.release();
    }
  }

  /**
   * The cast needs the application to be a RoboApplication. The lock is acquired before
   * startService so the device stays awake until onHandleIntent runs and releases it.
   */
  static void runIntentInService(Context context, Intent intent) {
    RoboApplication app = (RoboApplication) context.getApplicationContext();
    C2DMReceiverWakeLockHolder wakeLockHolder = app.getInjector().getInstance(C2DMReceiverWakeLockHolder.class);
    wakeLockHolder.wakeLock.acquire();
    // start the service
    intent.setClassName(context, C2DMReceiver.class.getName());
    // setClassName above retargets the received intent, with its action and extras, at this
    // service.
    context.startService(intent);
  }

  private void handleRegistration(final Context context, Intent intent) {
    String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
    String error = intent.getStringExtra(EXTRA_ERROR);
    String removed = intent.getStringExtra(EXTRA_UNREGISTERED);

    if (BLog.isLoggable(TAG, Log.DEBUG)) {
       BLog.d(TAG, "dmControl: registrationId = " + registrationId +
                   ", error = " + error + ", removed = " + removed);
    }

    // Precedence is unregistered, then error, then success, so an intent carrying both extras
    // counts as an unregistration.
    if (removed != null) {
      c2dmRegistrar.clearRegistrationId();
      onUnregistered(context);
      return;
    } else if (error != null) {
      // we are not registered, can try again
      c2dmRegistrar.clearRegistrationId();
      // Registration failed
      BLog.e(TAG, "Registration error " + error);
      onError(context, error);
      // Only this error is retried; other errors are cleared and reported, with no retry.
      if ("SERVICE_NOT_AVAILABLE".equals(error)) {
        // Example: if the registrar returns 30000, the alarm fires in 30 s and 60000 is stored for
        // the next failure, then 120000.
        long backoffTimeMs = c2dmRegistrar.getBackoff();

        BLog.d(TAG, "Scheduling registration retry, backoff = " + backoffTimeMs);
        Intent retryIntent = new Intent(C2DM_RETRY);
        // With request code 0 and no flags, the same PendingIntent comes back each time, so a new
        // set() replaces any pending retry alarm.
        PendingIntent retryPIntent = PendingIntent.getBroadcast(context,
            0 /*requestCode*/, retryIntent, 0 /*flags*/);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake a sleeping device; the retry fires at the next wake after
        // the deadline.
        am.set(AlarmManager.ELAPSED_REALTIME, android.os.SystemClock.elapsedRealtime() + backoffTimeMs, retryPIntent);

        // Next retry should wait longer.
        backoffTimeMs *= 2;
        c2dmRegistrar.setBackoff(backoffTimeMs);
      }
    } else {
      try {
        // If storing the id throws IOException, onRegistered is skipped. Either call's exception
        // is only logged.
        c2dmRegistrar.setRegistrationId(registrationId);
        onRegistered(context, registrationId);
      } catch (IOException ex) {
        BLog.e(TAG, "Registration error " + ex.getMessage());
      }
    }
  }

  /**
   * Checks are applied in order: registration id, presence of a me user, then user id. Each
   * rejection is reported with its own reason string and stops handling.
   */
  private void onMessage(final Context context, final Intent intent) {
    BLog.d(TAG, "Received onMessage");
    Bundle extras = intent.getExtras();
    if (extras != null) {
      try {
        String registrationId = extras.getString("regid");
        String uid = extras.getString("uid");
        String updateText = extras.getString("msg");
        String type = extras.getString("type");

        // Messages addressed to an older registration id are dropped.
        if (!registrationId.equals(c2dmRegistrar.getRegistrationId())) {
          // Message was sent for a registration id other than the current one.
          BLog.d(TAG, "Mismatched registration id. Ignoring. Registration id received was " +
             registrationId + ". Registration id registered for is " + c2dmRegistrar.getRegistrationId());
           belugaFlurry.reportC2dmMessageIgnored(type, "mismatched_reg_id");
          return;
         }

        User meUser = authPrefsUtil.getMeUser();
        if (meUser == null) {
          BLog.d(TAG, "No me user set. Ignoring");
          belugaFlurry.reportC2dmMessageIgnored(type, "no_me_user");
          return;
        }
        // Objects.equal accepts null on either side, and two nulls count as equal.
        if (!Objects.equal(meUser.getId(), uid)) {
          BLog.d(TAG, "User id doesn't match. Ignoring. Logged-in user is " +
              meUser.getId() + ". Received update for userid " + uid + ".");
          belugaFlurry.reportC2dmMessageIgnored(type, "mismatched_user");
          return;
        }

        // Reported once all checks pass, whatever the type, so unknown types are counted but not
        // acted on.
        belugaFlurry.reportC2dmMessage(type);
        if ("update".equals(type)) {
          String podid = extras.getString("podid");
          String notificationContent = extras.getString("update");
          // C2DM delivers its data extras as strings.
          boolean hasAttachmentsThatFailedToDownload = Boolean.parseBoolean(extras.getString("partial"));
          // Malformed JSON throws JSONException, which the catch below logs at info level, and no
          // notification is sent.
          JSONObject notificationObject = new JSONObject(new JSONTokener(notificationContent));
          pushManager.notifyNewUpdate(updateText, podid, hasAttachmentsThatFailedToDownload,
              notificationObject);
        } else if ("newpod".equals(type) || "addpod".equals(type)) {
          String podid = extras.getString("podid");
          pushManager.notifyNewPod(updateText, podid);
        } else if ("newuser".equals(type)) {
          pushManager.notifyNewUser(updateText);
        }

      } catch (JSONException e) {
        BLog.i(TAG, "JSONException", e);
      }
    }
  }

  private void onError(Context context, String errorId) {
    BLog.v(TAG, "onError");
    belugaFlurry.reportC2dmRegistrationError(errorId);
  }

  private void onRegistered(Context context, String registrationId) throws IOException {
    BLog.v(TAG, "onRegistered");
    belugaFlurry.reportC2dmRegistered();

    // Registration changed - refetch the pods.
    pushManager.forceGetPodsAfterRegistration();
  }

  private void onUnregistered(Context context) {
    BLog.v(TAG, "onUnregistered");
    belugaFlurry.reportC2dmUnregistered();
  }



  /**
   * Singleton, so the receiver side and the service share one lock object.
   */
  @Singleton
  public static class C2DMReceiverWakeLockHolder {
    final BelugaWakeLockManager.WakeLock wakeLock;
    @Inject C2DMReceiverWakeLockHolder(BelugaWakeLockManager belugaWakeLockManager) {
      // A partial wake lock keeps the CPU running while the screen may turn off.
      wakeLock = belugaWakeLockManager.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
    }
  }
}
