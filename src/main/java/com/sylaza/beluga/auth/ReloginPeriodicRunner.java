/*
 * Keeps the user's login cookie fresh by scheduling a one-shot alarm that starts a background
 * "login" operation with saved credentials. After each successful logged-in request the Hook posts
 * to the handler to schedule an alarm if none is pending, and after logout it posts a cancel. When
 * the alarm fires, ReloginBroadcastReceiver clears the pending intent and calls startAuth.
 * startAuth records the attempt time, which the next schedule uses to space retries. pendingIntent
 * and lastLoginAttemptTimeMs are the state shared by these paths.
 */
package com.sylaza.beluga.auth;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.sylaza.beluga.base.Clock;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.server.AbstractBelugaServiceHandlerHook;
import com.sylaza.beluga.server.OperationResult;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * Periodically relogin to the server to refresh the user's cookie.
 */
public class ReloginPeriodicRunner {
 
  /**
   * Read only when the two constants below are initialized, so changing it later has no effect on
   * them.
   */
  private static boolean DEBUGGING = false;
  
  /**
   * Minimum gap between relogin attempts: one hour, or 30 seconds when debugging.
   */
  private static final long LOGIN_MIN_TIME_MS =
      DEBUGGING ? 30 * 1000 : 60 * 60 * 1000;
  /**
   * Cookie age at which a relogin is due: 24 hours, or 2 minutes when debugging.
   */
  private static final long LOGIN_TIME_INTERVAL_MS =
      DEBUGGING ? 2 * 60 * 1000 : 24 * 60 * 60 * 1000;
  private final Context context;
  private final AlarmManager alarmManager;
  private final BelugaServiceOperation belugaServiceOperation;
  private final AuthPrefsUtil authPrefsUtil;
  private final Clock clock;
  private final Hook hook;
  private final Handler handler;
  
  /**
   * -1 means this instance has not yet attempted a relogin, and getTimeToRunLogin tests for that
   * value.
   */
  private long lastLoginAttemptTimeMs = -1;
  /**
   * Non-null while an alarm is scheduled, which keeps scheduleRequestIfNeeded from setting a
   * second one.
   */
  private PendingIntent pendingIntent;

  @Inject
  ReloginPeriodicRunner(
      Context context,
      AlarmManager alarmManager,
      AuthPrefsUtil authPrefsUtil,
      Clock clock,
      BelugaServiceOperation belugaServiceOperation,
      Handler handler) {
    this.context = context;
    this.alarmManager = alarmManager;
    this.belugaServiceOperation = belugaServiceOperation;
    this.authPrefsUtil = authPrefsUtil;
    this.clock = clock;
    this.hook = new Hook();
    this.handler = handler;
    
    // Success and failure are handled alike: the operation is reset and the result is otherwise
    // ignored, so the next alarm comes only from a later afterSuccessfulLoggedinRequest.
    belugaServiceOperation.setOnCompletedListener(
        new BelugaServiceOperation.OnCompletedListener() {

          @Override
          public void onSucceeded(OperationResult operationResult) {
            belugaServiceOperation.reset();
          }

          @Override
          public void onFailed(ServiceException exception) {
            belugaServiceOperation.reset();
          }});
    
  }
  
  public Hook getHook() {
    return hook;
  }

  /**
   * Sets at most one alarm at a time; the firing time comes from the stored cookie timestamp and
   * the last attempt. RTC alarms do not wake a sleeping device.
   */
  private void scheduleRequestIfNeeded() {
    if (pendingIntent == null) {
      Intent intent = new Intent("com.sylaza.beluga.LOGIN_ALARM");
      intent.addCategory("com.sylaza.beluga");
      PendingIntent newPendingIntent =
          PendingIntent.getBroadcast(context, -1, intent, 0);

      long lastLoginTimeMs =
          authPrefsUtil.getUserCookieTimestamp();
      long timeToRunsMs =
          getTimeToRunLogin(lastLoginTimeMs, lastLoginAttemptTimeMs);

      alarmManager.set(AlarmManager.RTC, timeToRunsMs, newPendingIntent);
      pendingIntent = newPendingIntent;
    }
  }

  @VisibleForTesting
  long getTimeToRunLogin(long lastLoginTimeMs, long lastLoginAttemptTimeMs) {
    long now = clock.now();
    long timeToRunsMs;
    // Run as soon as possible if the cookie is more than
    // LOGIN_TIME_INTERVAL_MS old.
    if (now - lastLoginTimeMs > LOGIN_TIME_INTERVAL_MS) {
      if (lastLoginAttemptTimeMs == -1) {
        // No relogin attempts have been made. Try now.
        timeToRunsMs = now;
      } else {
        // Do not try re-logging in if its been too soon since the last login
        // attept.
        long loginEarliestTimeLoginMs =
            Math.max(
                lastLoginTimeMs + LOGIN_TIME_INTERVAL_MS,
                lastLoginAttemptTimeMs + LOGIN_MIN_TIME_MS);
        timeToRunsMs = Math.max(now, loginEarliestTimeLoginMs);
      }
    } else {
      if (lastLoginAttemptTimeMs == -1) {
        // Run in time for when the cookie would expire.
        timeToRunsMs = lastLoginTimeMs + LOGIN_TIME_INTERVAL_MS;
      } else {
        long loginEarliestTimeLastLoginMs =
            lastLoginTimeMs + LOGIN_TIME_INTERVAL_MS;
        long loginEarliestTimeLoginAttemptMs =
            lastLoginAttemptTimeMs + LOGIN_MIN_TIME_MS;
        long loginEarliestTime =
            Math.max(loginEarliestTimeLastLoginMs, loginEarliestTimeLoginAttemptMs);
        timeToRunsMs = Math.max(now, loginEarliestTime);
      }
    }
    return timeToRunsMs;
  }
  
  /**
   * Drops the pending alarm so no relogin runs after logout.
   */
  private void cancelRequestIfNeeded() {
    if (pendingIntent != null) {
      alarmManager.cancel(pendingIntent);
      pendingIntent = null;
    }
    
  }
  
  /**
   * Does nothing if a login is already running or no credentials are saved; Beluga credentials
   * take precedence over Facebook ones.
   */
  void startAuth() {
    if (belugaServiceOperation.isRunning()) {
      return;
    }
    
    UserCredentials credentials;
    if (authPrefsUtil.hasBelugaCredentials()) {
      credentials = new UserCredentials(authPrefsUtil.getBelugaCredentials());
    } else if (authPrefsUtil.hasFacebookCredentials()) {
      credentials = new UserCredentials(authPrefsUtil.getFacebookCredentials());
    } else {
      return;
    }
    
    // Recorded only when a login actually starts, so the next alarm is at least LOGIN_MIN_TIME_MS
    // later even if this attempt fails.
    lastLoginAttemptTimeMs = clock.now();
    
    Bundle params = new Bundle();
    params.putParcelable("credentials", credentials);
    belugaServiceOperation.start("login", params);
  }

  
  /**
   * Clears pendingIntent first because the alarm has already fired, which lets the next
   * afterSuccessfulLoggedinRequest schedule a new one.
   */
  public static class ReloginBroadcastReceiver extends RoboBroadcastReceiver {
    @Inject
    private ReloginPeriodicRunner runner;
    @Override
    public void onReceive(Context context, Intent intent) {
      super.onReceive(context, intent);
      runner.pendingIntent = null;
      runner.startAuth();
    }
  }
  
  /**
   * Service hooks that post scheduling and cancelling to the handler instead of running them in
   * the caller's context.
   */
  public class Hook extends AbstractBelugaServiceHandlerHook {
    @Override
    public void afterLogout() {
      handler.post(new Runnable(){

        @Override
        public void run() {
          cancelRequestIfNeeded();
        }});
    }
    
    @Override
    public void afterSuccessfulLoggedinRequest() {
      handler.post(new Runnable(){

        @Override
        public void run() {
          scheduleRequestIfNeeded();
        }});
    }
  }

}
