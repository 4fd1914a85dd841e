package com.sylaza.beluga.home;

import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's TabHost shadow, which keeps its own list of tabs and never starts a tab's
 * activity: with this one (and RealTabSpec) the real TabHost runs, so intent tabs start their
 * activities through the LocalActivityManager as on a device.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /** Replaces Robolectric's TabSpec shadow: the real indicator and content strategies run. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /**
     * The LocalActivityManager launches tab activities through ActivityThread.startActivityNow,
     * which asks this class with the system context Robolectric leaves unset; no tab is an SDK
     * sandbox activity.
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
