package com.sylaza.beluga.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sylaza.beluga.app.BelugaApplication;
import com.google.inject.Injector;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host's part for the tests: Android creates BelugaService when the app binds to it,
 * Robolectric does not, so the tests create it and hand its binder to bindService.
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
}
