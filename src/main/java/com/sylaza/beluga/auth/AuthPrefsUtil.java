/*
 * Persists login state in BelugaSharedPreferences: email/password or Facebook token credentials,
 * the server's user cookie, and the signed-in user's profile. Each save method batches its writes
 * in one editor and commits them together. Saving one kind of credentials removes the other, so
 * saves made through this class leave at most one kind stored. Each getter rebuilds its object
 * from the stored keys and returns null when a key it requires is missing.
 */
package com.sylaza.beluga.auth;

import com.sylaza.beluga.pods.Name;
import com.sylaza.beluga.pods.User;
import com.sylaza.beluga.pods.UserBuilder;
import com.sylaza.beluga.prefs.BelugaSharedPreferences;
import com.sylaza.beluga.prefs.PrefKeys;
import com.google.inject.Inject;

import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Deals with authentication information we need to save.
 */
public class AuthPrefsUtil {

    private final BelugaSharedPreferences belugaSharedPreferences;

    @Inject
    public AuthPrefsUtil(BelugaSharedPreferences belugaSharedPreferences) {

        this.belugaSharedPreferences = belugaSharedPreferences;
    }

    public void saveBelugaCredentials(BelugaCredentials creds) {

        BelugaSharedPreferences.Editor editor = belugaSharedPreferences.edit();

        editor.putString(PrefKeys.LOGIN_EMAIL, creds.getIdentifier());
        editor.putString(PrefKeys.LOGIN_PASSWORD, creds.getPassword());

        // Clearing the Facebook keys makes email/password the only stored login, so
        // hasFacebookCredentials turns false once this commits.
        editor.remove(PrefKeys.FB_TOKEN);
        editor.remove(PrefKeys.FB_EXPIRES);

        editor.commit();
    }

    public boolean hasBelugaCredentials() {

      return getBelugaCredentials() != null;
    }

    public BelugaCredentials getBelugaCredentials() {

        String emailAddress = belugaSharedPreferences.getString(PrefKeys.LOGIN_EMAIL, null);
        String password = belugaSharedPreferences.getString(PrefKeys.LOGIN_PASSWORD, null);

        // Both values must be present; an email stored without a password, or the reverse, reads
        // as no credentials.
        return emailAddress != null && password != null ? new BelugaCredentials(emailAddress, password) : null;
    }

    public void saveFacebookCredentials(FacebookCredentials creds) {

        BelugaSharedPreferences.Editor editor = belugaSharedPreferences.edit();

        editor.putString(PrefKeys.FB_TOKEN, creds.getToken());
        editor.putLong(PrefKeys.FB_EXPIRES, creds.getExpires());

        editor.remove(PrefKeys.LOGIN_EMAIL);
        editor.remove(PrefKeys.LOGIN_PASSWORD);

        editor.commit();
    }

    public FacebookCredentials getFacebookCredentials() {

        String token = belugaSharedPreferences.getString(PrefKeys.FB_TOKEN, null);
        // -1 is the sentinel for a missing expiry, so a stored expiry of exactly -1 also reads
        // back as no credentials.
        long expires = belugaSharedPreferences.getLong(PrefKeys.FB_EXPIRES, -1L);

        return token != null && expires != -1L ? new FacebookCredentials(token, expires) : null;
    }

    public boolean hasFacebookCredentials() {

        return getFacebookCredentials() != null;
    }

    public void saveUserCookie(Cookie cookie) {

        BelugaSharedPreferences.Editor editor = belugaSharedPreferences.edit();

        // This flag, not the name, tells getUserCookie whether a cookie exists, since the string
        // fields are read back with empty-string defaults.
        editor.putBoolean(PrefKeys.USER_COOKIE_SAVED, true);
        editor.putString(PrefKeys.USER_COOKIE_NAME, cookie.getName());
        editor.putString(PrefKeys.USER_COOKIE_VALUE, cookie.getValue());
        editor.putString(PrefKeys.USER_COOKIE_DOMAIN, cookie.getDomain());
        editor.putString(PrefKeys.USER_COOKIE_PATH, cookie.getPath());
        editor.putInt(PrefKeys.USER_COOKIE_VERSION, cookie.getVersion());
        editor.putBoolean(PrefKeys.USER_COOKIE_SECURE, cookie.isSecure());
        Date expiryDate = cookie.getExpiryDate();
        // A session cookie has no expiry date; -1 marks that case, and getUserCookie then leaves
        // the rebuilt cookie without one.
        editor.putLong(PrefKeys.USER_COOKIE_EXPIRATION, expiryDate != null ? expiryDate.getTime() : -1L);
        // Records the save time in epoch milliseconds; getUserCookieTimestamp reads it back.
        editor.putLong(PrefKeys.USER_COOKIE_TIMESTAMP, System.currentTimeMillis());

        editor.commit();
    }

    public Cookie getUserCookie() {

        Cookie cookie;

        boolean isSaved = belugaSharedPreferences.getBoolean(PrefKeys.USER_COOKIE_SAVED, false);

        if (!isSaved) {

            cookie = null;

        } else {

            String name = belugaSharedPreferences.getString(PrefKeys.USER_COOKIE_NAME, "");
            String value = belugaSharedPreferences.getString(PrefKeys.USER_COOKIE_VALUE, "");

            BasicClientCookie basicClientCookie = new BasicClientCookie(name, value);

            basicClientCookie.setDomain(belugaSharedPreferences.getString(PrefKeys.USER_COOKIE_DOMAIN, ""));
            basicClientCookie.setPath(belugaSharedPreferences.getString(PrefKeys.USER_COOKIE_PATH, ""));
            // A missing version reads back as -1, and a missing secure flag reads back as false.
            basicClientCookie.setVersion(belugaSharedPreferences.getInt(PrefKeys.USER_COOKIE_VERSION, -1));
            basicClientCookie.setSecure(belugaSharedPreferences.getBoolean(PrefKeys.USER_COOKIE_SECURE, false));
            long expiration = belugaSharedPreferences.getLong(PrefKeys.USER_COOKIE_EXPIRATION, -1L);
            if (expiration != -1L) {
                basicClientCookie.setExpiryDate(new Date(expiration));
            }

            cookie = basicClientCookie;
        }

        return cookie;
    }

    /**
     * Returns -1 if no cookie has ever been saved.
     */
    public long getUserCookieTimestamp() {

        return belugaSharedPreferences.getLong(PrefKeys.USER_COOKIE_TIMESTAMP, -1L);
    }

    public void saveMeUser(User user) {

        BelugaSharedPreferences.Editor editor = belugaSharedPreferences.edit();

        // user.getName() must be non-null, or the name lines throw NullPointerException and
        // nothing is committed.
        editor.putString(PrefKeys.ME_USER_ID, user.getId());
        editor.putString(PrefKeys.ME_USER_EMAIL, user.getEmailAddress());
        editor.putString(PrefKeys.ME_USER_FIRST_NAME, user.getName().getFirstName());
        editor.putString(PrefKeys.ME_USER_LAST_NAME, user.getName().getLastName());
        editor.putString(PrefKeys.ME_USER_PHOTO_IHASH, user.getImageHash());

        editor.commit();
    }

    public User getMeUser() {

        User user;

        String id = belugaSharedPreferences.getString(PrefKeys.ME_USER_ID, null);

        // The stored id alone decides whether a user exists; email, names and image hash may come
        // back null.
        if (id == null) {

            user = null;

        } else {

            Name name = new Name(
                    belugaSharedPreferences.getString(PrefKeys.ME_USER_FIRST_NAME, null),
                    belugaSharedPreferences.getString(PrefKeys.ME_USER_LAST_NAME, null));

            user = new UserBuilder()
                    .setId(belugaSharedPreferences.getString(PrefKeys.ME_USER_ID, null))
                    .setEmailAddress(belugaSharedPreferences.getString(PrefKeys.ME_USER_EMAIL, null))
                    .setName(name)
                    .setImageHash(belugaSharedPreferences.getString(PrefKeys.ME_USER_PHOTO_IHASH, null))
                    .build();
        }

        return user;
    }
}
