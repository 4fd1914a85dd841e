/*
 * Defines the tree of preference keys as PrefKey constants, each built by extending a parent
 * prefix, so related keys share a path under the root prefix, for example the cookie fields under
 * auth/user_cookie/. Two static methods build per-pod keys from a pod id when called. Code
 * elsewhere tests keys against these prefixes: UserSettingPrefsSynchronizer reacts only to keys
 * that start with NOTIFICATION_PREFERENCE_POD_PREFIX.
 */
package com.sylaza.beluga.prefs;

/**
 * Contains keys used with {@link BelugaSharedPreferences}.
 */
public class PrefKeys {
	
	// Auth keys..
    public static final PrefKey ROOT_PREFIX = new PrefKey("/");
    /**
     * Static fields initialize top to bottom, so a prefix has to be declared above every key that
     * extends it.
     */
    public static final PrefKey AUTH_PREFIX = ROOT_PREFIX.extend("auth/");
	public static final PrefKey LOGIN_EMAIL = AUTH_PREFIX.extend("login_email");
	public static final PrefKey LOGIN_PASSWORD = AUTH_PREFIX.extend("login_password");
	public static final PrefKey FB_TOKEN = AUTH_PREFIX.extend("fb_token");
	public static final PrefKey FB_EXPIRES = AUTH_PREFIX.extend("fb_expires");
	public static final PrefKey USER_COOKIE_PREFIX = AUTH_PREFIX.extend("user_cookie/");
	public static final PrefKey USER_COOKIE_SAVED = USER_COOKIE_PREFIX.extend("saved");
	public static final PrefKey USER_COOKIE_DOMAIN = USER_COOKIE_PREFIX.extend("domain");
	public static final PrefKey USER_COOKIE_NAME = USER_COOKIE_PREFIX.extend("name");
	public static final PrefKey USER_COOKIE_VALUE = USER_COOKIE_PREFIX.extend("value");
	public static final PrefKey USER_COOKIE_PATH = USER_COOKIE_PREFIX.extend("path");
	public static final PrefKey USER_COOKIE_VERSION = USER_COOKIE_PREFIX.extend("version");
	public static final PrefKey USER_COOKIE_SECURE = USER_COOKIE_PREFIX.extend("secure");
	public static final PrefKey USER_COOKIE_EXPIRATION = USER_COOKIE_PREFIX.extend("expiration");
	public static final PrefKey USER_COOKIE_TIMESTAMP = USER_COOKIE_PREFIX.extend("timestamp");

	// Info about the logged in user..
	public static final PrefKey ME_USER_PREFIX = ROOT_PREFIX.extend("me_user/");
	public static final PrefKey ME_USER_ID = ME_USER_PREFIX.extend("id");
	public static final PrefKey ME_USER_EMAIL = ME_USER_PREFIX.extend("email");
	public static final PrefKey ME_USER_FIRST_NAME = ME_USER_PREFIX.extend("first");
	public static final PrefKey ME_USER_LAST_NAME = ME_USER_PREFIX.extend("last");
	public static final PrefKey ME_USER_PHOTO_IHASH = ME_USER_PREFIX.extend("ihash");

	public static final PrefKey BELUGA_PREFIX = ROOT_PREFIX.extend("beluga/");
	public static final PrefKey FIRST_INSTALL_TIME = BELUGA_PREFIX.extend("first_install_time");
	public static final PrefKey NUM_PODS_CREATED = BELUGA_PREFIX.extend("pods_created");
	public static final PrefKey NUM_MESSAGES_SENT = BELUGA_PREFIX.extend("messages_sent");
	public static final PrefKey NUM_PODS_HINT = BELUGA_PREFIX.extend("num_pods_hint");
	
	public static final PrefKey PREFERENCES_PREFIX = ROOT_PREFIX.extend("preferences/");
	public static final PrefKey NOTIFICATION_PREFERENCE_PREFIX = PREFERENCES_PREFIX.extend("notifications/");
	/**
	 * Changes to keys under this prefix are picked up by UserSettingPrefsSynchronizer and sent to
	 * the server, so renaming it changes which keys get synced.
	 */
	public static final PrefKey NOTIFICATION_PREFERENCE_POD_PREFIX = NOTIFICATION_PREFERENCE_PREFIX.extend("pods/");
	
	/**
	 * This tree is separate from the notifications one: share-location keys sit under
	 * preferences/pods/, not preferences/notifications/pods/.
	 */
	public static final PrefKey PER_POD_PREFERENCES = PREFERENCES_PREFIX.extend("pods/");
	
	public static final PrefKey VERSION_PROMO_PREFIX = ROOT_PREFIX.extend("versions/");
	public static final PrefKey VERSION_PROMO_CURRENT_VERSION = VERSION_PROMO_PREFIX.extend("current");
	public static final PrefKey VERSION_PROMO_PROMO_VERSION = VERSION_PROMO_PREFIX.extend("promo");
	public static final PrefKey VERSION_PROMO_WARNING_VERSION = VERSION_PROMO_PREFIX.extend("warning");
	public static final PrefKey VERSION_PROMO_FORCE_VERSION = VERSION_PROMO_PREFIX.extend("force");
	/**
	 * Built from PREFERENCES_PREFIX rather than VERSION_PROMO_PREFIX, so this key is not under the
	 * versions prefix with the other promo keys.
	 */
	public static final PrefKey VERSION_PROMO_DISMISSED_TIMESTAMP = PREFERENCES_PREFIX.extend("version_promo/dismissed_time");
	
	/**
	 * Extended straight from the root with a slash inside the child name, so no separate mqtt
	 * prefix constant exists.
	 */
	public static final PrefKey LAST_MQTT_ID = ROOT_PREFIX.extend("mqtt/last_id");
	
	public static final PrefKey NEWS_PREFIX = ROOT_PREFIX.extend("news/");
	public static final PrefKey NEWS_LAST_VIEWED_TIME_STAMP = NEWS_PREFIX.extend("viewed_time");
	public static final PrefKey NEWS_NEW_ITEMS = NEWS_PREFIX.extend("new_count");

	/**
	 * Gets the per-pod notification enabled preferences.
	 */
	public static PrefKey getPodNotificationEnabledPreference(String podId) {
		// UserSettingPrefsSynchronizer splits the part after the prefix on "/" and acts only on
		// exactly two parts, the pod id and "enabled"; a pod id that itself contains "/" yields
		// more parts and is not synced.
		return NOTIFICATION_PREFERENCE_POD_PREFIX.extend(podId).extend("/enabled");
	}
	
	/**
	 * Gets the preferences key (for the given podId) that determines if the user is sharing their
	 * location with the given pod.
	 */
	public static PrefKey getPodShareLocationPreference(String podId) {
		// Unlike the notification key, this one is not under NOTIFICATION_PREFERENCE_POD_PREFIX,
		// so UserSettingPrefsSynchronizer does not react to its changes.
		return PER_POD_PREFERENCES.extend(podId).extend("/share_location");
	}
	
}
