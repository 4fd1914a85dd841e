package com.sylaza.beluga.home;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's TabActivity shadow (whose getTabHost makes a detached TabHost): the real one runs. */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class RealTabActivity extends HostedActivity {
}
