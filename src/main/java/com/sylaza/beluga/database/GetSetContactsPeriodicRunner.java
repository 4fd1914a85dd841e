/*
 * Starts the "set_beluga_contacts" or "get_beluga_contacts" service operation when each is due,
 * using one shared BelugaServiceOperation. After each successful logged-in request, the Hook
 * checks whether either is due; if so, it sets a one-shot alarm 20 seconds ahead. That alarm's
 * broadcast reaches SetContactsBroadcastReceiver, which clears the scheduled flag and starts
 * whichever operation is due, checking set before get. Whether one is due comes from comparing the
 * current time with the last client times in the properties table, which are cached in fields and
 * cleared on logout.
 */
package com.sylaza.beluga.database;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.server.AbstractBelugaServiceHandlerHook;
import com.sylaza.beluga.server.OperationResult;
import com.google.inject.Inject;

import roboguice.receiver.RoboBroadcastReceiver;

public class GetSetContactsPeriodicRunner {
    /**
     * The receiver has the runner injected and changes its state: clearing scheduledAlarm before
     * starting lets a later successful request schedule another alarm.
     */
    public static class SetContactsBroadcastReceiver extends RoboBroadcastReceiver {
        @Inject private GetSetContactsPeriodicRunner runner; 
        
        
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            runner.scheduledAlarm = false;
            runner.startGetOrSetContacts();
        }
    }
    
    /**
     * In milliseconds, the set interval is 604,800,000 and the get interval is 14,400,000.
     */
    private static long SET_CONTACTS_TIME_INTERVAL_MS = 7 * 24 * 60 * 60 * 1000; // 1 WEEK
    private static long GET_CONTACTS_TIME_INTERVAL_MS = 4 * 60 * 60 * 1000; // 4 HOURS
    private static long DELAY_BEFORE_RUNNING = 20000; //20 SECONDS
    /**
     * When true, both checks report the operation as due on every call.
     */
    private static boolean DEBUGGING = false;
    
    private final Context context;
    private final DbPropertyUtil dbPropertyUtil;
    private final AlarmManager alarmManager;
    private final BelugaServiceOperation belugaServiceOperation;
    /**
     * Cached last client times in microseconds; -1 means not yet read, which forces a read from
     * the properties table.
     */
    private long lastSetContactsTimeStamp = -1;
    private long lastGetContactsTimeStamp = -1;
    /**
     * Stays true from when an alarm is set until its broadcast is received, so repeated requests
     * do not set more alarms.
     */
    private boolean scheduledAlarm;

    
    
    private final Hook hook;
    
    @Inject
    GetSetContactsPeriodicRunner(@FromApplication Context context, 
                                @FromApplication AlarmManager alarmManager,
                                DbPropertyUtil dbPropertyUtil,
                                final BelugaServiceOperation belugaServiceOperation) {
        this.context = context;
        this.dbPropertyUtil = dbPropertyUtil;
        this.alarmManager = alarmManager;
        this.belugaServiceOperation = belugaServiceOperation;
        hook = new Hook();
        
        // The operation is reset after it succeeds or fails, and startGetOrSetContacts starts it
        // only while its state is INIT.
        belugaServiceOperation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {

            @Override
            public void onSucceeded(OperationResult result) {
                belugaServiceOperation.reset();
            }

            @Override
            public void onFailed(ServiceException e) { 
                belugaServiceOperation.reset();
            }
            
        });
    }
    
    public Hook getHook() {
        return hook;
    }
    
    /**
     * Starts at once without an alarm, subject to the same due checks and the same INIT state
     * check.
     */
    public void ensureContactsAsSoonAsPossible() {
        startGetOrSetContacts();
    }

    private void scheduleGetOrSetContactsIfNeeded() {
        if (scheduledAlarm) return;
        if (timeForSetContacts() || timeForGetContacts()) {
            Intent intent = new Intent("com.sylaza.beluga.SET_CONTACTS_ALARM");
            intent.addCategory("com.sylaza.beluga");
            PendingIntent pendingIntent =
                    PendingIntent.getBroadcast(context, -1, intent, 0);
            // RTC counts wall-clock time and does not wake the device, and the alarm fires
            // DELAY_BEFORE_RUNNING ms from now.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + DELAY_BEFORE_RUNNING, pendingIntent);
            scheduledAlarm = true;
        }
    }
    
    // Stored timestamps are in microseconds, hence the division by 1000 before comparing with millis
    private boolean timeForSetContacts() {
        // A cached time still inside the interval gives false with no database read; otherwise the
        // time is read again. For example, a stored 1,000,000,000,000,000 µs is 1,000,000,000,000
        // ms, and at 1,000,700,000,000 ms the gap of 700,000,000 exceeds 604,800,000, so set is
        // due.
        boolean result;
        if (DEBUGGING) {
            result = true;   
        } else if ( (lastSetContactsTimeStamp != -1L ) && 
                (System.currentTimeMillis() - lastSetContactsTimeStamp / 1000L < SET_CONTACTS_TIME_INTERVAL_MS)) {
            result = false;
        } else {
            lastSetContactsTimeStamp = dbPropertyUtil.getValueForKeyAsLong(
                    DbProperties.LAST_SET_CONTACTS_CLIENT_TIME_MICROSECONDS, -1L);
            result = (lastSetContactsTimeStamp == -1L) ||
                    (System.currentTimeMillis() - lastSetContactsTimeStamp / 1000L >= SET_CONTACTS_TIME_INTERVAL_MS); 
        }
        return result;
    }
    private boolean timeForGetContacts() {
        // Same logic as timeForSetContacts, but with the four-hour interval and its own cached
        // field.
        boolean result;
        if (DEBUGGING) {
            result = true;   
        } else if ( (lastGetContactsTimeStamp != -1L ) && 
                (System.currentTimeMillis() - lastGetContactsTimeStamp / 1000L < GET_CONTACTS_TIME_INTERVAL_MS)) {
            result = false;
        } else {
            lastGetContactsTimeStamp = dbPropertyUtil.getValueForKeyAsLong(
                    DbProperties.LAST_GET_CONTACTS_CLIENT_TIME_MICROSECONDS, -1L);
            result = (lastGetContactsTimeStamp == -1L) ||
                    (System.currentTimeMillis() - lastGetContactsTimeStamp / 1000L >= GET_CONTACTS_TIME_INTERVAL_MS); 
        }
        return result;
    }
    
    void startGetOrSetContacts() {
        // Does nothing while the operation is in any state other than INIT, and because set is
        // checked first, get starts only when set is not due.
        if (belugaServiceOperation.getOperationState() == BelugaServiceOperation.State.INIT) {
            if (timeForSetContacts()) {
                belugaServiceOperation.start("set_beluga_contacts", new Bundle());
            } else if (timeForGetContacts()) {
                belugaServiceOperation.start("get_beluga_contacts", new Bundle());
            }
        }
    }
    
    public class Hook extends AbstractBelugaServiceHandlerHook {

        @Override
        public void afterLogout() {
            // Clearing the caches makes the next check read the stored times again instead of
            // using values from before logout.
            lastGetContactsTimeStamp = -1;
            lastSetContactsTimeStamp = -1;
        }


        @Override
        public void afterSuccessfulLoggedinRequest() {
            scheduleGetOrSetContactsIfNeeded();
        }
    }

}
