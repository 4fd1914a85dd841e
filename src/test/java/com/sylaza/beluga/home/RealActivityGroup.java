package com.sylaza.beluga.home;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ActivityGroup shadow: getCurrentActivity asks the real LocalActivityManager. */
@SuppressWarnings("deprecation")
@Implements(ActivityGroup.class)
public class RealActivityGroup extends HostedActivity {
}
