package com.sylaza.beluga.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.sylaza.beluga.testing.BelugaTestSupport;

import org.robolectric.Robolectric;

/** Moves through the sign-in screens as the user and Android would. */
final class AuthScreens {
    private AuthScreens() {
    }

    /** The last activity the given one started, after checking its class. */
    static Intent started(Activity from, Class<? extends Activity> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Creates and shows the last activity the given one started, after checking its class. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        return Robolectric.buildActivity(expected, started(from, expected)).setup().get();
    }

    /** Waits for the child started for a result to finish, then hands its result to the parent. */
    static void returnResult(Activity parent, Activity child) {
        BelugaTestSupport.idleUntil(child::isFinishing, 30000);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
