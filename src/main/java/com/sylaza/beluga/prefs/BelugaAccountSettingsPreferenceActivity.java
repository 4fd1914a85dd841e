/*
 * Account settings screen whose preferences come from the account_preferences XML, added after the
 * base activity's creation step has run.
 */
package com.sylaza.beluga.prefs;

import android.os.Bundle;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaPreferenceActivity;
import com.sylaza.beluga.cache.DataCache;
import com.google.inject.Inject;

public class BelugaAccountSettingsPreferenceActivity extends BelugaPreferenceActivity {
    @Inject private DataCache dataCache;
    
    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.account_preferences);
    }
}
