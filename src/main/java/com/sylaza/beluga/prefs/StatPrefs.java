package com.sylaza.beluga.prefs;

import com.google.inject.Inject;

/**
 * Contains methods for accessing various statistic shared preferences.
 */
public class StatPrefs {

	private final BelugaSharedPreferences belugaSharedPreferences;
	
	@Inject
	public StatPrefs(BelugaSharedPreferences belugaSharedPreferences) {
		this.belugaSharedPreferences = belugaSharedPreferences;
	}
	
	/**
	 * Gets the number of pods this user has created.
	 * <p/> 
	 * This is only updated locally while the app is in use.
	 */
	public int getNumPodsCreated() {
		// Returns 0 when nothing has been stored yet.
		return belugaSharedPreferences.getInt(PrefKeys.NUM_PODS_CREATED, 0);
	}
	
	/**
	 * Increments the number of pods created stat by one.
	 */
	public void incrementNumPodsCreated() {
		// The read and the write are separate steps, so the count stays exact only if increments
		// do not run concurrently.
		int numCreated = belugaSharedPreferences.getInt(PrefKeys.NUM_PODS_CREATED, 0);
		BelugaSharedPreferences.Editor editor = belugaSharedPreferences.edit();
		// At Integer.MAX_VALUE, adding one wraps to Integer.MIN_VALUE.
		editor.putInt(PrefKeys.NUM_PODS_CREATED, numCreated + 1);
		editor.commit();
	}

    /**
     * Gets the number of messages this user has sent.
     * <p/>
     * This is only updated locally while the app is in use.
     */
    public int getNumMessagesSent() {
        return belugaSharedPreferences.getInt(PrefKeys.NUM_MESSAGES_SENT, 0);
    }

    /**
     * Increments the number of messages sent stat by one.
     */
    public void incrementNumMessagesSent() {
        // Same read, add one, commit pattern as incrementNumPodsCreated, with the same concurrency
        // caveat.
        int numCreated = belugaSharedPreferences.getInt(PrefKeys.NUM_MESSAGES_SENT, 0);
        BelugaSharedPreferences.Editor editor = belugaSharedPreferences.edit();
        editor.putInt(PrefKeys.NUM_MESSAGES_SENT, numCreated + 1);
        editor.commit();
    }

    /**
     * A hint of the number of pods we were in during the last launch.
     */
    public int getNumPodsHint() {
        return belugaSharedPreferences.getInt(PrefKeys.NUM_PODS_HINT, 0);
    }

    /**
     * @see #getNumPodsHint()
     */
    public void setNumPodsHint(int numPods) {
        BelugaSharedPreferences.Editor editor = belugaSharedPreferences.edit();
        // Stored as given, with no range check; readers get 0 until the first call.
        editor.putInt(PrefKeys.NUM_PODS_HINT, numPods);
        editor.commit();
    }

}
