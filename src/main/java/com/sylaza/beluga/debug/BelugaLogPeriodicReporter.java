/*
 * Schedules a one-shot broadcast alarm that starts a debug log upload through a shared service
 * operation. The first alarm fires about two minutes after scheduling, and later ones about an
 * hour after. When the alarm fires, the nested receiver clears scheduledAlarm and starts a report.
 * The operation's completion listener, on success or failure alike, resets the operation and
 * schedules the next alarm. Uploads also start at session end. An upload starts only when the
 * operation is in INIT and reporting is enabled.
 */
package com.sylaza.beluga.debug;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.server.OperationResult;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * Attempts to periodically upload debug logs.
 */
public class BelugaLogPeriodicReporter {
    private static final long UPLOAD_CHECK_INTERVAL_INITIAL_MS = 2 * 60 * 1000; // 2M
    private static final long UPLOAD_CHECK_INTERVAL_PERIODIC_MS = 60 * 60 * 1000; // 1H

    private final BelugaServiceOperation belugaServiceOperation;
    private final AlarmManager alarmManager;
    private final Context context;
    /**
     * True while an alarm is pending, which stops a second one from being scheduled.
     */
    private boolean scheduledAlarm;
    /**
     * Once the first alarm has been scheduled, later delays use the hourly interval.
     */
    private boolean scheduledInitialUpload;
    private boolean enabled;

    @Inject
    BelugaLogPeriodicReporter(
            @FromApplication Context context,
            @FromApplication AlarmManager alarmManager,
            final BelugaServiceOperation belugaServiceOperation) {
        this.context = context;
        this.alarmManager = alarmManager;
        this.belugaServiceOperation = belugaServiceOperation;

        belugaServiceOperation.setOnCompletedListener(
                new BelugaServiceOperation.OnCompletedListener() {
            @Override
            public void onSucceeded(OperationResult result) {
                // Both outcomes reset and reschedule, so a failed upload is tried again at the
                // next alarm.
                belugaServiceOperation.reset();
                scheduleTimerIfNeeded();
            }

            @Override
            public void onFailed(ServiceException e) {
                belugaServiceOperation.reset();
                scheduleTimerIfNeeded();
            }
        });
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Disabling does not cancel a pending alarm; the enabled check in startReport keeps it
        // from uploading.
        if (enabled) {
            scheduleTimerIfNeeded();
        }
    }

    public void onSessionEnd() {
        // Attempt to upload a log right away when a session ends.
        if (enabled) {
            startReport();
        }
    }

    private void scheduleTimerIfNeeded() {
        // Schedule the timer.
        if (!scheduledAlarm  && enabled) {
            // The first scheduling uses 120,000 ms and every later one uses 3,600,000 ms.
            long delay = scheduledInitialUpload ?
                    UPLOAD_CHECK_INTERVAL_PERIODIC_MS : UPLOAD_CHECK_INTERVAL_INITIAL_MS;

            Intent intent = new Intent("com.sylaza.beluga.BELUGA_LOG_REPORTER_ALARM");
            intent.addCategory("com.sylaza.beluga");
            // The same action, category and request code give an equal PendingIntent each time, so
            // cancel removes any earlier alarm before set replaces it.
            final PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, -1, intent, 0);
            alarmManager.cancel(pendingIntent);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay,
                    pendingIntent);

            scheduledInitialUpload = true;
            scheduledAlarm = true;
        }
    }

    void startReport() {
        if (belugaServiceOperation.getOperationState() == BelugaServiceOperation.State.INIT
                && enabled) {
            belugaServiceOperation.start("debug_trace_upload", new Bundle());
        }
    }

    public static class ReporterBroadcastReceiver extends RoboBroadcastReceiver {
        @Inject
        private BelugaLogPeriodicReporter reporter;

        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);

            // Clearing the flag before starting lets the completion listener schedule the next
            // alarm.
            reporter.scheduledAlarm = false;
            reporter.startReport();
        }
    }
}
