/*
 * Config for a server on the local network: secure and insecure requests share one plain-HTTP base
 * URI, push notifications are off, identifiers are filtered through the safe whitelist, and the
 * title bar gets a fixed tint.
 */
package com.sylaza.beluga.app;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;

import com.google.inject.Inject;

public class BelugaLocalServerConfig extends BelugaConfig {

    /**
     * Serves as the base for both getInsecureUri and getSecureUri, and its host is also the cookie
     * domain.
     */
    private static final Uri HOST_URI = Uri.parse("http://192.168.1.9:8888/");

    private final BelugaSafeWhitelist safeWhitelist;

    @Inject
    BelugaLocalServerConfig(PackageInfo packageInfo, BelugaSafeWhitelist safeWhitelist) {
        super(packageInfo, RunType.LOCAL_SERVER);
        this.safeWhitelist = safeWhitelist;
    }

    @Override
    public String getCookieDomain() {
        return HOST_URI.getHost();
    }

    @Override
    public boolean supportsPushNotifications() {
        return false;
    }

    @Override
    public boolean allowEmailOrPhoneNumber(String emailOrPhoneHash) {
        return safeWhitelist.isInWhitelist(emailOrPhoneHash);
    }

    @Override
    public Integer getOverrideTitlebarColor() {
        // Fully opaque cyan: alpha 255, red 0, green 255, blue 255.
        return Color.argb(255, 0, 255, 255);
    }

    @Override
    protected Uri.Builder getInsecureUri() {
        // buildUpon gives a new builder on each call, so callers can append paths without changing
        // HOST_URI.
        return HOST_URI.buildUpon();
    }

    @Override
    protected Uri.Builder getSecureUri() {
        return HOST_URI.buildUpon();
    }
}
