package com.sylaza.beluga.common;

import com.sylaza.beluga.auth.AuthPrefsUtil;
import com.google.inject.Inject;

import org.apache.http.cookie.ClientCookie;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * The cookie store of the app's HTTP client. It starts with the login cookie saved in the prefs
 * (the login flow saves it there through AuthPrefsUtil), so a restarted app stays logged in.
 */
public class BelugaCookieStore extends BasicCookieStore {

    @Inject
    BelugaCookieStore(AuthPrefsUtil authPrefsUtil) {
        Cookie userCookie = authPrefsUtil.getUserCookie();
        if (userCookie != null) {
            addCookie(withDomainAttribute(userCookie));
        }
    }

    /**
     * A login cookie rebuilt from the prefs has its domain but not the record that the server
     * gave it as a Domain attribute. Without that record HttpClient would send it only to a host
     * equal to the domain ("podservice.example"), not to the servers under it.
     */
    private static Cookie withDomainAttribute(Cookie cookie) {
        if (cookie instanceof BasicClientCookie
                && "user".equals(cookie.getName())
                && cookie.getDomain() != null
                && cookie.getDomain().length() > 0
                && !((ClientCookie) cookie).containsAttribute(ClientCookie.DOMAIN_ATTR)) {
            try {
                BasicClientCookie copy = (BasicClientCookie) ((BasicClientCookie) cookie).clone();
                copy.setAttribute(ClientCookie.DOMAIN_ATTR, cookie.getDomain());
                return copy;
            } catch (CloneNotSupportedException e) {
                // BasicClientCookie supports clone().
            }
        }
        return cookie;
    }
}
