/*
 * Root settings screen. It loads the preferences XML, shows the app version, offers a push-service
 * choice only to a fixed set of user ids, opens a help web page, and reports wake-lock time.
 * Between onStart and onStop, a handler loop refreshes the wake-lock summary every five seconds;
 * clicking that entry shows a per-lock breakdown in a dialog. onResume forwards to the account
 * preference so it can update.
 */
package com.sylaza.beluga.prefs;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;

import com.sylaza.beluga.R;
import com.sylaza.beluga.activity.BelugaPreferenceActivity;
import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.BelugaWakeLockManager;
import com.sylaza.beluga.common.Dialogs;
import com.sylaza.beluga.pods.PodDisplayLogic;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.push.PushManager;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

public class BelugaRootPreferenceActivity extends BelugaPreferenceActivity {
    /**
     * Ids compared with the cached current user's id by isSpecialUser; only these users keep the
     * push-service selector.
     */
    private static final ImmutableSet<String> SPECIAL_USERS =
        ImmutableSet.of("4c80ab8d0c2007f8f8ad1c0d", "4cdf30a5e694aa4d8500000d", "4c7dcb05987bca4cb9000038");
    
    @Inject private PackageInfo packageInfo;
    @Inject private DataCache dataCache;
    @Inject private PodDisplayLogic podDisplayLogic;
    @Inject private BelugaWakeLockManager belugaWakeLockManager;
    @Inject private Handler handler;

    /**
     * True between onStart and onStop; the timer checks it to decide whether to reschedule itself.
     */
    private boolean started;
    
    @Override
    protected void onBeforeActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.preferences);
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        PreferenceScreen root = getPreferenceScreen();
        prepareDiagnosticPreferences(root);
        prepareHelpPreference(root);
    }

    @Override
    protected void onStart() {
        super.onStart();

        started = true;

        // The summary is refreshed at once on start; the timer then repeats this every 5000 ms.
        updateWakeLockTime(getPreferenceScreen().findPreference("/beluga/diagnostics/wakeLocks"));

        ensureWakeLockPrefTimer();
    }

    private void ensureWakeLockPrefTimer() {
        // Each run reschedules itself only while started. After onStop, the pending callback fires
        // once, sees false, and the chain ends.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    updateWakeLockTime(getPreferenceScreen().findPreference("/beluga/diagnostics/wakeLocks"));
                    ensureWakeLockPrefTimer();
                }
            }
        }, 5000);
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        started = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
       
        // Assumes the XML holds a preference with this key of type UserAccountPreference; another
        // type makes the cast throw.
        UserAccountPreference userAccountPreference = (UserAccountPreference)findPreference("/me_user/fake_account_pref");
        userAccountPreference.onResume();
    }
    
    private void prepareDiagnosticPreferences(PreferenceScreen root) {
        Preference versionPreference = root.findPreference("/beluga/diagnostics/version");
        versionPreference.setSummary(packageInfo.versionName);

        ListPreference pushServicePreference = (ListPreference)root.findPreference("/beluga/diagnostics/push_service");
        // With no cached user, isSpecialUser returns false, so the selector is removed.
        boolean enablePushPreference = isSpecialUser();
        if (enablePushPreference) {
            // Entries and entry values are parallel arrays: the label at index i selects the value
            // at index i.
            pushServicePreference.setEntries(new String[] { "Default", "C2DM", "MQTT" });
            pushServicePreference.setEntryValues(new String[] {
                PushManager.PUSH_SERVICE_PREF_TYPE_DEFAULT, PushManager.PUSH_SERVICE_PREF_TYPE_C2DM, PushManager.PUSH_SERVICE_PREF_TYPE_MQTT
            });
        } else {
            // Removed by a recursive search, because the preference may sit inside a nested group
            // and removePreference only looks at direct children.
            removePreference(root, pushServicePreference);
        }
        
        prepareWakeLockPreference(root);
    }

    /**
     * Depth-first search through the groups. It stops at the first match and returns true only if
     * something was removed.
     */
    private boolean removePreference(PreferenceGroup root, Preference preferenceToRemove) {
        boolean removed = false;

        for (int i = 0; i < root.getPreferenceCount(); ++i) {
            Preference childPreference = root.getPreference(i);
            if (childPreference == preferenceToRemove) {
                root.removePreference(preferenceToRemove);
                removed = true;
                break;
            } else if (childPreference instanceof PreferenceGroup) {
                // Stops the outer loop as soon as a nested group reports the removal.
                if (removePreference((PreferenceGroup)childPreference, preferenceToRemove)) {
                    removed = true;
                    break;
                }
            }
        }

        return removed;
    }
    
    private void prepareHelpPreference(PreferenceScreen root) {
        Preference p = root.findPreference("/beluga/help");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://pods.example/help"));
                startActivity(intent);
                return true;
            }
        });
    }
    
    private void prepareWakeLockPreference(PreferenceScreen root) {
        Preference p = root.findPreference("/beluga/diagnostics/wakeLocks");

        updateWakeLockTime(p);

        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Dialogs.showErrorDialog(BelugaRootPreferenceActivity.this, "Wake Lock Diagnostics", getWakelockDiagnosticString());
                return true;
            }            
        });
    }
    
    /**
     * Adds the time of live locks to the disposed-lock total. For example, 1500 ms plus 2500 ms is
     * 4000 ms, shown as "Wake Locks: 4.0 sec".
     */
    private void updateWakeLockTime(Preference p) {
        long totalTimeMs = 0;
        
        for (BelugaWakeLockManager.WakeLock wakeLock : belugaWakeLockManager.getWakelocks()) {
            totalTimeMs += wakeLock.getTotalTimeMs();
        }
        if (belugaWakeLockManager.getTotalTimeMsForDisposedWakeLocks() > 0) {
            totalTimeMs += belugaWakeLockManager.getTotalTimeMsForDisposedWakeLocks();
        }

        double totalTimeSeconds = ((double)totalTimeMs) / 1000.0;
        // With %02.1f, the output always has one decimal place; its length is at least three, so
        // the width of 2 never causes padding.
        p.setSummary("" + String.format("Wake Locks: %02.1f sec", totalTimeSeconds));
    }
    
    /**
     * Builds one line per live lock, marked "(had under refs)" when its under-ref count is
     * positive. A disposed-locks line follows only when that total is positive.
     */
    private String getWakelockDiagnosticString() {
        StringBuilder sb = new StringBuilder();
        
        for (BelugaWakeLockManager.WakeLock wakeLock : belugaWakeLockManager.getWakelocks()) {
            long totalTimeMs = wakeLock.getTotalTimeMs();
            double totalTimeSeconds = ((double)totalTimeMs) / 1000.0;
            sb.append(String.format("%s: %02.1f sec", wakeLock.getTag(), totalTimeSeconds));
            if (wakeLock.getCountUnderRefs() > 0) {
                sb.append(" (had under refs)");
            }
            sb.append("\n");
        }
        if (belugaWakeLockManager.getTotalTimeMsForDisposedWakeLocks() > 0) {
            long totalTimeMs = belugaWakeLockManager.getTotalTimeMsForDisposedWakeLocks();
            double totalTimeSeconds = ((double)totalTimeMs) / 1000.0;
            sb.append(String.format("Disposed Locks: %02.1f sec", totalTimeSeconds));
            sb.append("\n");
        }

        return sb.toString();
    }
    
    private boolean isSpecialUser() {
        // A null cached user counts as not special.
        User meUser = dataCache.getMeUser();
        if (meUser == null) {
            return false;
        }
        String userId = meUser.getId();
        return SPECIAL_USERS.contains(userId);
    }
    
}
