/*
 * Answers sign-in questions from three sources: the user cookie in the HTTP client's cookie store
 * (found through CookieUtil), the current user held by DataCache, and credentials saved by
 * AuthPrefsUtil. It only reads these sources and changes none of them.
 */
package com.sylaza.beluga.auth;

import com.sylaza.beluga.cache.DataCache;
import com.sylaza.beluga.common.BelugaHttpClient;
import com.google.inject.Inject;

import org.apache.http.cookie.Cookie;

public class AuthenticationManager {

    private final BelugaHttpClient client;
    private final CookieUtil cookieUtil;
    private final AuthPrefsUtil authPrefsUtil;
    private final DataCache dataCache;

    @Inject
    public AuthenticationManager(BelugaHttpClient client,
                                 CookieUtil cookieUtil,
                                 AuthPrefsUtil authPrefsUtil,
                                 DataCache dataCache) {
        this.client = client;
        this.cookieUtil = cookieUtil;
        this.authPrefsUtil = authPrefsUtil;
        this.dataCache = dataCache;
    }

    public boolean hasLoginCookie() {

        Cookie loginCookie = cookieUtil.getLoginCookie(client.getCookieStore());

        return loginCookie != null;
    }

    public Cookie getLoginCookie() {

        return cookieUtil.getLoginCookie(client.getCookieStore());
    }

    /**
     * Requires both the login cookie and a cached current user, so a cookie alone is not enough.
     */
    public boolean hasRequiredAuth() {

        return hasLoginCookie() && dataCache.getMeUser() != null;
    }

    /**
     * Looser than hasRequiredAuth: any one of a login cookie, saved Facebook credentials or saved
     * email/password credentials is enough, and the cached user is not checked.
     */
    public boolean hasLoginCookieOrSavedCredentials() {

        Cookie loginCookie = cookieUtil.getLoginCookie(client.getCookieStore());

        return (loginCookie != null)
                || authPrefsUtil.hasFacebookCredentials()
                || authPrefsUtil.hasBelugaCredentials();
    }
}
