/*
 * Finds the login cookie in an Apache HttpClient cookie store. That cookie is named "user" and
 * either has no domain or has a domain equal to the configured cookie domain.
 */
package com.sylaza.beluga.auth;

import com.sylaza.beluga.app.BelugaConfig;
import com.google.inject.Inject;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

/**
 * Utility class for dealing with cookies.
 */
public class CookieUtil {

    private final BelugaConfig config;

    @Inject
    public CookieUtil(BelugaConfig config) {

        this.config = config;
    }

    /**
     * Returns the beluga login cookie, or null if there is no login cookie.
     */
    public Cookie getLoginCookie(CookieStore cookieStore) {

        Cookie loginCookie = null;

        // Returns the first match in the store's iteration order, so when several cookies qualify,
        // only the first is used.
        for (Cookie cookie : cookieStore.getCookies()) {

            if (isUserCookie(cookie)) {

                loginCookie = cookie;
                break;
            }
        }

        return loginCookie;
    }

    public boolean isUserCookie(Cookie cookie) {

        boolean isUserCookie;

        String cookieDomain = cookie.getDomain();
        String cookieName = cookie.getName();

        // A cookie without a domain is accepted on its name alone.
        if (cookieDomain == null) {

            isUserCookie = "user".equals(cookieName);

        } else {

            // The domain comparison is exact and case-sensitive, so a leading-dot variant of the
            // configured domain does not match.
            isUserCookie = cookieDomain.equals(config.getCookieDomain()) && "user".equals(cookieName);
        }

        return isUserCookie;
    }
}
