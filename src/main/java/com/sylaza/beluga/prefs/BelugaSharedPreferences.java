/*
 * Wraps the application SharedPreferences so callers read and write by PrefKey instead of raw
 * strings; each getter and put forwards prefKey.getKey(). Writes go through the inner Editor from
 * edit(), which buffers puts and removes in one platform editor until commit. Listeners extend the
 * abstract OnSharedPreferenceChangeListener. Registration wraps each one in a platform listener
 * that turns the string key back into a PrefKey. clearAllPerUserPreferences removes the login,
 * token, cookie, user and pod-hint keys in a single commit.
 */
package com.sylaza.beluga.prefs;

import android.content.SharedPreferences;

import com.sylaza.beluga.annotations.FromApplication;
import com.google.inject.Inject;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class BelugaSharedPreferences {
    /**
     * An inner class, so it can reach the outer sharedPreferences. Each Editor takes its own
     * platform editor when it is built, so separate Editors do not share pending changes.
     */
    public class Editor {
        private final SharedPreferences.Editor internalEditor;

        public Editor() {
            this.internalEditor = sharedPreferences.edit();
        }

        public void putString(PrefKey prefKey, String value) {
            internalEditor.putString(prefKey.getKey(), value);
        }

        public void putBoolean(PrefKey prefKey, boolean value) {
            internalEditor.putBoolean(prefKey.getKey(), value);
        }

        public void putInt(PrefKey prefKey, int value) {
            internalEditor.putInt(prefKey.getKey(), value);
        }

        public void putLong(PrefKey prefKey, long value) {
            internalEditor.putLong(prefKey.getKey(), value);
        }

        public void putFloat(PrefKey prefKey, float value) {
            internalEditor.putFloat(prefKey.getKey(), value);
        }

        public void remove(PrefKey prefKey) {
            internalEditor.remove(prefKey.getKey());
        }

        /**
         * Nothing is stored before this call. SharedPreferences.Editor.commit writes synchronously
         * and returns a success flag, which is discarded here.
         */
        public void commit() {
            internalEditor.commit();
        }
    };

    public static abstract class OnSharedPreferenceChangeListener {
        /**
         * Holds the platform wrapper made at registration. SharedPreferences keeps its listeners
         * only weakly, so this field keeps the wrapper reachable while the listener object is.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener internalLister;
        
        public abstract void onSharedPreferenceChanged(BelugaSharedPreferences sharedPreferences, PrefKey key);
    }

    private final SharedPreferences sharedPreferences;

    @Inject
    public BelugaSharedPreferences(@FromApplication SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public String getString(PrefKey prefKey, String defValue) {
        return sharedPreferences.getString(prefKey.getKey(), defValue);
    }

    public boolean getBoolean(PrefKey prefKey, boolean defValue) {
        return sharedPreferences.getBoolean(prefKey.getKey(), defValue);
    }

    public int getInt(PrefKey prefKey, int defValue) {
        return sharedPreferences.getInt(prefKey.getKey(), defValue);
    }

    public long getLong(PrefKey prefKey, long defValue) {
        return sharedPreferences.getLong(prefKey.getKey(), defValue);
    }

    public float getFloat(PrefKey prefKey, float defValue) {
        return sharedPreferences.getFloat(prefKey.getKey(), defValue);
    }

    public Editor edit() {
        return new Editor();
    }

    public void registerOnSharedPreferenceChangeListener(
            final OnSharedPreferenceChangeListener l) {
        // Registering the same object again overwrites this field, so it refers only to the newest
        // wrapper.
        l.internalLister = new SharedPreferences.OnSharedPreferenceChangeListener() {
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // A new PrefKey is built from the raw string. PrefKey does not override equals, so
                // listeners should compare keys through getKey or startsWith, not against PrefKeys
                // constants.
                l.onSharedPreferenceChanged(BelugaSharedPreferences.this, new PrefKey(key));
            }
        };

        sharedPreferences.registerOnSharedPreferenceChangeListener(l.internalLister);
    }

    public void clearAllPerUserPreferences() {
        // All removals go into one editor, so the single commit below applies them together.
        Editor editor = edit();

        editor.remove(PrefKeys.LOGIN_EMAIL);
        editor.remove(PrefKeys.LOGIN_PASSWORD);

        editor.remove(PrefKeys.FB_TOKEN);
        editor.remove(PrefKeys.FB_EXPIRES);

        editor.remove(PrefKeys.USER_COOKIE_SAVED);
        editor.remove(PrefKeys.USER_COOKIE_DOMAIN);
        editor.remove(PrefKeys.USER_COOKIE_NAME);
        editor.remove(PrefKeys.USER_COOKIE_VALUE);
        editor.remove(PrefKeys.USER_COOKIE_PATH);
        editor.remove(PrefKeys.USER_COOKIE_VERSION);
        editor.remove(PrefKeys.USER_COOKIE_SECURE);
        editor.remove(PrefKeys.USER_COOKIE_EXPIRATION);
        editor.remove(PrefKeys.USER_COOKIE_TIMESTAMP);

        editor.remove(PrefKeys.ME_USER_ID);
        editor.remove(PrefKeys.ME_USER_EMAIL);
        editor.remove(PrefKeys.ME_USER_FIRST_NAME);
        editor.remove(PrefKeys.ME_USER_LAST_NAME);
        
        editor.remove(PrefKeys.NUM_PODS_HINT);
        
        editor.commit();
    }
}
