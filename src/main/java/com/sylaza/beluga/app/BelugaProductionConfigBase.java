/*
 * Shared settings for the production configs: RunType.PROD, the production cookie domain, push
 * enabled, and base URIs that differ only in scheme. Subclasses decide whitelist behaviour and the
 * whale title bar color.
 */
package com.sylaza.beluga.app;

import android.content.pm.PackageInfo;
import android.net.Uri;

public abstract class BelugaProductionConfigBase extends BelugaConfig {

    private static final Uri PROD_INSECURE_URI = Uri.parse("http://www.podservice.example/");

    private static final Uri PROD_SECURE_URI = Uri.parse("https://www.podservice.example/");

    BelugaProductionConfigBase(PackageInfo packageInfo) {
        super(packageInfo, RunType.PROD);
    }

    @Override
    public String getCookieDomain() {
        return "podservice.example";
    }

    @Override
    public boolean supportsPushNotifications() {
        return true;
    }

    @Override
    protected Uri.Builder getInsecureUri() {
        // buildUpon returns a fresh builder each call, so the constant URIs are never modified by
        // callers.
        return PROD_INSECURE_URI.buildUpon();
    }

    @Override
    protected Uri.Builder getSecureUri() {
        return PROD_SECURE_URI.buildUpon();
    }

}
