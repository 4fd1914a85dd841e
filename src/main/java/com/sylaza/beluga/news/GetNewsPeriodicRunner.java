/*
 * Keeps a background "get_news" fetch going: one AlarmManager alarm is kept pending, and when it
 * fires, GetNewsBroadcastReceiver clears it and starts the fetch. Hook places the alarm after a
 * successful logged-in request and cancels it after logout; a new-user broadcast starts a fetch at
 * once. pendingIntent (non-null while an alarm is set) and lastAttemptTimeMs are the state shared
 * by these paths. getTimeToRun picks the alarm time from the last successful fetch and the last
 * attempt, so retries are spaced out.
 */
package com.sylaza.beluga.news;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.base.Clock;
import com.sylaza.beluga.database.DbPropertyUtil;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.server.AbstractBelugaServiceHandlerHook;
import com.sylaza.beluga.server.DataFreshnessParam;
import com.sylaza.beluga.server.GetNewsParams;
import com.sylaza.beluga.server.OperationResult;
import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

public class GetNewsPeriodicRunner {

  private static boolean DEBUGGING = false; 

  private static final long NEWS_TIME_INTERVAL_MS = 24 * 60 * 60 * 1000;  //every 24 hours.
  private static final long NEWS_MIN_TIME_MS = 60 * 1000 * 60; // 1 hour.  
  
  private final AlarmManager alarmManager;
  private final Context context;
  private final DbPropertyUtil dbPropertyUtil;
  private final BelugaServiceOperation belugaServiceOperation;
  private final Clock clock;
  private final Hook hook;
  private final Handler handler;
  /**
   * -1 means no fetch has been attempted since this object was created; getTimeToRun tests for it.
   */
  private long lastAttemptTimeMs = -1;
  private PendingIntent pendingIntent;
  private final BroadcastReceiver broadcastReceiver;

  @Inject
  GetNewsPeriodicRunner(
      @FromApplication Context context,
      @FromApplication AlarmManager alarmManager,
      DbPropertyUtil dbPropertyUtil,
      Clock clock,
      final BelugaServiceOperation belugaServiceOperation,
      Handler handler) {
    this.context = context;
    this.alarmManager = alarmManager;
    this.dbPropertyUtil = dbPropertyUtil;
    this.belugaServiceOperation = belugaServiceOperation;
    this.clock = clock;
    hook = new Hook();
    this.handler = handler;
    // The fetch result is not used here; the operation is only reset after it succeeds or fails.
    belugaServiceOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
      @Override
      public void onSucceeded(OperationResult operationResult) {
        belugaServiceOperation.reset();
      }
      @Override
      public void onFailed(ServiceException serviceException) {
        belugaServiceOperation.reset();
      }
    });
    
    // Any broadcast with this action starts a fetch right away, whether or not an alarm is
    // pending.
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.sylaza.beluga.ACTION_NEW_USER_FOR_CACHE");
    broadcastReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        onNewUserNotification();
      }
    };
    context.registerReceiver(broadcastReceiver, intentFilter);
  }

  public Hook getHook() {
    return hook;
  }

  private void onNewUserNotification() {
    startGetNews();
  }

  /** Schedules a request to get news if one has not yet been scheduled. */
  private void scheduleRequestIfNeeded() {
    if (pendingIntent == null) {
      Intent intent = new Intent("com.sylaza.beluga.NEWS_ALARM");
      intent.addCategory("com.sylaza.beluga");
      PendingIntent newPendingIntent =
          PendingIntent.getBroadcast(context, -1, intent, 0);
      // The stored time is in microseconds, so dividing by 1000 gives milliseconds; the default of
      // 0 counts as "never fetched", which is always more than one interval ago.
      long lastGetNewsClientTimeMs = dbPropertyUtil.getValueForKeyAsLong(
          "/sync/last_get_news_client_time_microseconds", 0) / 1000;
      long timeToRunMs = getTimeToRun(lastGetNewsClientTimeMs, lastAttemptTimeMs);
      // RTC is wall-clock time and does not wake the device, so the alarm may be delivered later
      // than timeToRunMs.
      alarmManager.set(
          AlarmManager.RTC,
          timeToRunMs,
          newPendingIntent);
      pendingIntent = newPendingIntent;
    }
  }

  /**
   * Returns a wall-clock time in ms: now if the last fetch is over 24h old and nothing was tried
   * yet, one interval after the last fetch if it is recent and nothing was tried, otherwise the
   * latest of now, last fetch + 24h and last attempt + 1h. Example in hours: now 100, last fetch
   * 70, last attempt 99.5 gives max(100, 94, 100.5) = 100.5; last fetch 90 with no attempt gives
   * 114.
   */
  @VisibleForTesting
  long getTimeToRun(long lastTimeMs, long lastAttemptTimeMs) {
    long currentTimeMs = clock.now();
    long timeToRunMs;

    if (currentTimeMs - lastTimeMs > NEWS_TIME_INTERVAL_MS) {
      // The last successful fetch is older than the interval.
      if (lastAttemptTimeMs == -1) {
        // No attempt made yet: run now.
        timeToRunMs = currentTimeMs;
      } else {
        timeToRunMs = Math.max(
            currentTimeMs,
            Math.max(
                lastTimeMs + NEWS_TIME_INTERVAL_MS,
                (lastAttemptTimeMs + NEWS_MIN_TIME_MS)));
      }
    } else {
      if (lastAttemptTimeMs == -1) {
        // No attempt made yet: run one interval after the last fetch.
        timeToRunMs = lastTimeMs + NEWS_TIME_INTERVAL_MS;
      } else {
        // Wait at least the minimum time after the last attempt.
        timeToRunMs = Math.max(
            currentTimeMs,
            Math.max(
                lastTimeMs + NEWS_TIME_INTERVAL_MS,
                (lastAttemptTimeMs + NEWS_MIN_TIME_MS)));
      }
    }
    return timeToRunMs;
  }

  private void cancelRequestIfNeeded() {
    if (pendingIntent != null) {
      alarmManager.cancel(pendingIntent);
      // Clearing the field lets the next scheduleRequestIfNeeded set a new alarm.
      pendingIntent = null;
    }
  }

  void startGetNews() {
    // Skips the call while a fetch is running, so this attempt time is not recorded either.
    if (!belugaServiceOperation.isRunning()) {
      lastAttemptTimeMs = clock.now();
      GetNewsParams getNewsParams = GetNewsParams.newBuilder()
          .setDataFreshness(DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA)
          .build();
      Bundle params = new Bundle();
      params.putParcelable("getNewsParams", getNewsParams);
      belugaServiceOperation.start("get_news", params);
    }
  }

  public static class GetNewsBroadcastReceiver extends RoboBroadcastReceiver {
    @Inject private GetNewsPeriodicRunner runner;

    @Override public void onReceive(Context context, Intent intent) {
      super.onReceive(context, intent);
      // The alarm has fired, so it is forgotten; otherwise scheduleRequestIfNeeded would never set
      // another one.
      runner.pendingIntent = null;
      runner.startGetNews();
    }
  }

  public class Hook extends AbstractBelugaServiceHandlerHook {
    @Override
    public void afterLogout() {
      // Both hook methods post their work to the handler, so scheduling and cancelling run on the
      // handler's thread, one after another.
      handler.post(new Runnable() {
        @Override
        public void run() {
          cancelRequestIfNeeded();
        }
      });
    }

    @Override
    public void afterSuccessfulLoggedinRequest() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          scheduleRequestIfNeeded();
        }
      });
    }

  }

}
