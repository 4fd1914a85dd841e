package com.sylaza.beluga.home;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's Activity shadow answers getParent from a field only its own setParent fills, so a
 * tab activity started by a LocalActivityManager would see no parent: this one answers with the
 * parent the activity was attached to.
 */
@Implements(Activity.class)
public class HostedActivity extends ShadowActivity {
    @RealObject private Activity activity;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = ReflectionHelpers.getField(activity, "mParent");
        return parent != null ? parent : super.getParent();
    }
}
