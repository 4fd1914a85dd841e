package com.sylaza.beluga.auth;

import static org.junit.Assert.assertNotNull;

import com.sylaza.beluga.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartScreenActivityTest {
    @Test
    public void launcherShowsStartScreen() {
        StartScreenActivity activity = Robolectric.buildActivity(StartScreenActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.login_button));
    }
}
