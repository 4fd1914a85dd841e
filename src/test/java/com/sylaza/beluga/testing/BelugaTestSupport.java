package com.sylaza.beluga.testing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sylaza.beluga.app.BelugaApplication;
import com.sylaza.beluga.auth.BelugaCredentials;
import com.sylaza.beluga.ops.BelugaServiceOperation;
import com.sylaza.beluga.ops.ServiceException;
import com.sylaza.beluga.server.OperationResult;
import com.sylaza.beluga.server.SignupParams;
import com.google.inject.Injector;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Steps every area's tests share: the app and its injector, operations run as the screens run them,
 * fresh users, waiting on the service threads, and alarms. (TestBelugaApplication plays the host's part.)
 */
public final class BelugaTestSupport {
    private BelugaTestSupport() {
    }

    public static BelugaApplication app() {
        return (BelugaApplication) RuntimeEnvironment.getApplication();
    }

    public static Injector injector() {
        return app().getInjector();
    }

    public static <T> T get(Class<T> type) {
        return injector().getInstance(type);
    }

    /** Runs the main looper until the condition holds; the service queues run on their own threads. */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scheduled alarm whose PendingIntent carries the action, or null. */
    public static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires an alarm as AlarmManager does: the alarm goes, its PendingIntent is sent. */
    public static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        assertNotNull("no such alarm", alarm);
        ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        try {
            alarm.operation.send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
    }

    private static final AtomicLong counter = new AtomicLong(System.nanoTime() % 10000000L);

    public static final String PASSWORD = "secret1";

    /** A fresh address each call: the stand-in server keeps its users for as long as it runs. */
    public static String uniqueEmail() {
        return "user" + counter.incrementAndGet() + "@test.example";
    }

    /** A fresh 10-digit phone number each call. */
    public static String uniquePhone() {
        return String.format("415%07d", counter.incrementAndGet() % 10000000L);
    }

    /**
     * Runs one operation as the screens do, through a BelugaServiceOperation bound to
     * BelugaService, and returns its result; a failure comes back as the ServiceException.
     */
    public static Object runOperation(String type, Bundle params) {
        final Object[] outcome = new Object[1];
        BelugaServiceOperation operation = new BelugaServiceOperation(app(), new Handler(Looper.getMainLooper()));
        operation.setOnCompletedListener(new BelugaServiceOperation.OnCompletedListener() {
            @Override
            public void onSucceeded(OperationResult result) {
                outcome[0] = result;
            }

            @Override
            public void onFailed(ServiceException exception) {
                outcome[0] = exception;
            }
        });
        operation.start(type, params);
        idleUntil(() -> outcome[0] != null, 60000);
        return outcome[0];
    }

    /** Runs an operation that must succeed and returns its result. */
    public static OperationResult succeed(String type, Bundle params) {
        Object outcome = runOperation(type, params);
        if (outcome instanceof ServiceException) {
            throw new AssertionError(type + " failed: " + ((ServiceException) outcome).getErrorCode(),
                    (ServiceException) outcome);
        }
        return (OperationResult) outcome;
    }

    /** Signs a new user up through the app's sign_up operation (which also logs in); returns the email. */
    public static String signUp(String firstName, String lastName) {
        String email = uniqueEmail();
        signUpAs(email, firstName, lastName);
        return email;
    }

    /** Signs a new user up with a chosen email (for instance one a pod has already invited); logged in. */
    public static void signUpAs(String email, String firstName, String lastName) {
        Bundle params = new Bundle();
        params.putParcelable("signupParams", new SignupParams(new BelugaCredentials(email, PASSWORD),
                firstName, lastName, uniquePhone(), null));
        succeed("sign_up", params);
    }
}
