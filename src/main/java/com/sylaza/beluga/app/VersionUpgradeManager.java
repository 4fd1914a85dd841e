/*
 * Decides whether the running app version calls for a promo, a warning or a forced upgrade by
 * comparing it with three threshold versions and a dismissal time kept in shared preferences. The
 * constructor reloads the last stored thresholds, so a state is available before setVersions
 * supplies fresh ones, and setVersions writes them back. getVersionState tests the thresholds from
 * most to least severe with compareVersions. shouldShowVersionPromo adds the one-day quiet period
 * that onPromoDismissed starts.
 */
package com.sylaza.beluga.app;

import com.sylaza.beluga.prefs.BelugaSharedPreferences;
import com.sylaza.beluga.prefs.PrefKeys;
import com.google.inject.Inject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionUpgradeManager {
    /**
     * Ordered from no action to most severe; getVersionState returns the most severe state whose
     * threshold the app version has not passed.
     */
    public static enum State {
        NO_VERSION_PROMO,
        SHOW_VERSION_PROMO,
        SHOW_VERSION_WARNING,
        FORCE_UPGRADE
    }

    /*
        We shouldn't show a version upgrade every time the user goes to the login screen, because
        that's annoying, so we'll remember when we last showed it and only show it again after a
        day has elapsed.
     */
    private static final long TIME_TO_SHOW_PROMO_AGAIN_AFTER_DISMISSED = 1000L * 60 * 60 * 24;

    /**
     * Splits one dot-separated part into a digit run followed by a non-digit run; both groups may
     * be empty, so "10rc2" yields (10, rc), then (2, empty), then one empty match at the end.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d*)(\\D*)");

    private final BelugaConfig belugaConfig;
    private final BelugaSharedPreferences belugaSharedPreferences;

    /**
     * Without current-version info, from preferences or from setVersions, every state query yields
     * NO_VERSION_PROMO.
     */
    private boolean haveVersionInfo;

    private String versionCurrent;
    private String versionPromo;
    private String versionWarning;
    private String versionForce;
    private long dismissedTimestamp;

    @Inject
    public VersionUpgradeManager(BelugaConfig belugaConfig,
                                  BelugaSharedPreferences belugaSharedPreferences
                                 ) {
        this.belugaConfig = belugaConfig;
        this.belugaSharedPreferences = belugaSharedPreferences;

        // Values cached by an earlier setVersions call, or null if none were stored; only the
        // current version decides haveVersionInfo.
        versionCurrent = getVersionPromoCurrentVersion();
        versionPromo = getVersionPromoPromoVersion();
        versionWarning = getVersionPromoWarningVersion();
        versionForce = getVersionPromoForceVersion();
        dismissedTimestamp = getVersionPromoDismissedTimestamp();

        haveVersionInfo = versionCurrent != null;
    }

    /**
     * Updates the in-memory thresholds and persists all four in one commit so a later instance can
     * reload them; the dismissal time is left as it is.
     */
    public void setVersions(String versionCurrent, String versionPromo, String versionWarning, String versionForce) {
        haveVersionInfo = true;
        this.versionCurrent = versionCurrent;
        this.versionPromo = versionPromo;
        this.versionWarning = versionWarning;
        this.versionForce = versionForce;

        setVersionPrefs(versionCurrent, versionPromo, versionWarning, versionForce);
    }

    private String getVersionPromoCurrentVersion() {
        return belugaSharedPreferences.getString(PrefKeys.VERSION_PROMO_CURRENT_VERSION, null);
    }

    private String getVersionPromoPromoVersion() {
        return belugaSharedPreferences.getString(PrefKeys.VERSION_PROMO_PROMO_VERSION, null);
    }

    private String getVersionPromoWarningVersion() {
        return belugaSharedPreferences.getString(PrefKeys.VERSION_PROMO_WARNING_VERSION, null);
    }

    private String getVersionPromoForceVersion() {
        return belugaSharedPreferences.getString(PrefKeys.VERSION_PROMO_FORCE_VERSION, null);
    }

    public long getVersionPromoDismissedTimestamp() {
        return belugaSharedPreferences.getLong(PrefKeys.VERSION_PROMO_DISMISSED_TIMESTAMP, 0);
    }

    public void setVersionPromoDismissedTimestamp(long timestamp) {
        BelugaSharedPreferences.Editor editor = belugaSharedPreferences.edit();
        editor.putLong(PrefKeys.VERSION_PROMO_DISMISSED_TIMESTAMP, timestamp);
        editor.commit();
    }

    private void setVersionPrefs(String versionCurrent, String versionPromo,
                                 String versionWarning, String versionForce) {
        BelugaSharedPreferences.Editor editor = belugaSharedPreferences.edit();
        editor.putString(PrefKeys.VERSION_PROMO_CURRENT_VERSION, versionCurrent);
        editor.putString(PrefKeys.VERSION_PROMO_PROMO_VERSION, versionPromo);
        editor.putString(PrefKeys.VERSION_PROMO_WARNING_VERSION, versionWarning);
        editor.putString(PrefKeys.VERSION_PROMO_FORCE_VERSION, versionForce);
        editor.commit();
    }

    /**
     * A dismissal mutes every state except NO_VERSION_PROMO, FORCE_UPGRADE included, for 24 hours:
     * dismissed at t, a call at t + 23 h returns false and one at t + 24 h returns true.
     */
    public boolean shouldShowVersionPromo() {
        boolean shouldShow = false;

        State state = getVersionState();
        if (state == State.NO_VERSION_PROMO) {
            shouldShow = false;
        } else if (dismissedTimestamp == 0
                   || System.currentTimeMillis() - dismissedTimestamp >= TIME_TO_SHOW_PROMO_AGAIN_AFTER_DISMISSED) {
            shouldShow = true;
        }

        return shouldShow;
    }

    public State getVersionState() {
        State versionState;

        if (!haveVersionInfo) {
            versionState = State.NO_VERSION_PROMO;
        } else {
            String belugaVersion = belugaConfig.getVersionString();
            // Tests use <= 0, so a version equal to a threshold falls under it: app 3.1 with force
            // version 3.1 gives FORCE_UPGRADE, even though it is also at or below the warning and
            // promo versions.
            if (compareVersions(belugaVersion, versionForce) <= 0) {
                versionState = State.FORCE_UPGRADE;
            } else if (compareVersions(belugaVersion, versionWarning) <= 0) {
                versionState = State.SHOW_VERSION_WARNING;
            } else if (compareVersions(belugaVersion, versionPromo) <= 0) {
                versionState = State.SHOW_VERSION_PROMO;
            } else {
                // version is fine as is
                versionState = State.NO_VERSION_PROMO;
            }
        }

        return versionState;
    }

    /**
     * Stores the time in the field, which shouldShowVersionPromo reads, and in preferences, so it
     * survives a new instance.
     */
    public void onPromoDismissed() {
        dismissedTimestamp = System.currentTimeMillis();
        setVersionPromoDismissedTimestamp(dismissedTimestamp);
    }

    /**
     * Returns negative, zero or positive as version1 is lower, equal or higher. Dot-separated
     * parts are compared in turn, and a missing part counts as empty, which parses as 0: "1"
     * equals "1.0", and "2.10" beats "2.9" because 10 > 9.
     */
    int compareVersions(String version1, String version2) {
        int order = 0;

        String[] v1Subs = version1.trim().split("\\.");
        String[] v2Subs = version2.trim().split("\\.");

        int subCount = Math.max(v1Subs.length, v2Subs.length);
        for (int subIdx = 0; order == 0 && subIdx < subCount; subIdx++) {
            String v1Sub = subIdx < v1Subs.length ? v1Subs[subIdx] : "";
            String v2Sub = subIdx < v2Subs.length ? v2Subs[subIdx] : "";

            Matcher m1 = VERSION_PATTERN.matcher(v1Sub);
            Matcher m2 = VERSION_PATTERN.matcher(v2Sub);

            while (true) {
                // both matchers advance on every step
                boolean m1Matches = m1.find();
                boolean m2Matches = m2.find();
                if (!m1Matches && !m2Matches) {
                    break;
                }

                // An empty digit run, as in "beta" or a missing part, counts as 0 through
                // parseInt's default.
                int v1CompNum = m1Matches ? parseInt(m1.group(1), 0) : 0;
                int v2CompNum = m2Matches ? parseInt(m2.group(1), 0) : 0;

                order = compareElements(v1CompNum, v2CompNum);
                if (order != 0) {
                    break;
                }

                String v1CompString = m1Matches ? m1.group(2) : "";
                String v2CompString = m2Matches ? m2.group(2) : "";

                // When the numbers are equal, a run with no suffix ranks above one with a suffix,
                // so "1.0" is higher than "1.0b"; two suffixes are then compared as strings.
                if (v1CompString.length() == 0 && v2CompString.length() > 0) {
                    order = 1;
                } else if (v2CompString.length() == 0 && v1CompString.length() > 0) {
                    order = -1;
                }
                if (order != 0) {
                    break;
                }

                order = v1CompString.compareTo(v2CompString);
                if (order != 0) {
                    break;
                }
            }
        }

        return order;
    }

    int compareElements(int left, int right) {
        return left < right ? -1 : (left > right ? 1 : 0);
    }

    /**
     * An empty or out-of-int-range digit run gives defaultValue instead of throwing.
     */
    int parseInt(String s, int defaultValue) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
