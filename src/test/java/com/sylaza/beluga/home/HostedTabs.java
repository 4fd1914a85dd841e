package com.sylaza.beluga.home;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadows that let tab activities run as on a device (listed in src/test/resources/robolectric.properties,
 * so they apply to every test). Robolectric's own TabHost, TabSpec, TabActivity and ActivityGroup shadows
 * keep a list of tabs that never starts a tab's activity; these leave the real classes to run, so
 * intent tabs start their activities through the LocalActivityManager.
 */
@SuppressWarnings("deprecation")
public final class HostedTabs {
    private HostedTabs() {
    }

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * Robolectric's Activity shadow answers getParent from a field only its own setParent fills:
     * this one answers with the parent the activity was attached to.
     */
    @Implements(Activity.class)
    public static class HostedActivity extends ShadowActivity {
        @RealObject private Activity activity;

        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = ReflectionHelpers.getField(activity, "mParent");
            return parent != null ? parent : super.getParent();
        }
    }

    @Implements(ActivityGroup.class)
    public static class RealActivityGroup extends HostedActivity {
    }

    @Implements(TabActivity.class)
    public static class RealTabActivity extends HostedActivity {
    }

    /**
     * ActivityThread.startActivityNow asks this class with the system context Robolectric leaves
     * unset; no tab is an SDK sandbox activity.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false)
    public static class NoSandboxActivities {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }
}
