/*
 * Configures development builds: the DEVEL_SERVER run type and push notifications on, with an
 * email or phone number allowed only if BelugaSafeWhitelist has it. Whitelist filtering keeps
 * BelugaConfig's default of true.
 */
package com.sylaza.beluga.app;

import android.content.pm.PackageInfo;
import android.net.Uri;

import com.google.inject.Inject;

/**
 * For development builds: the production hosts, with push enabled and identities checked against
 * BelugaSafeWhitelist.
 */
public class BelugaDevelServerConfig extends BelugaConfig {

    private static final Uri INSECURE_URI = Uri.parse("http://www.podservice.example/");

    private static final Uri SECURE_URI = Uri.parse("https://www.podservice.example/");

    private final BelugaSafeWhitelist safeWhitelist;

    @Inject
    BelugaDevelServerConfig(PackageInfo packageInfo, BelugaSafeWhitelist safeWhitelist) {
        // Not PROD, so BelugaApplication also writes the debug log file.
        super(packageInfo, RunType.DEVEL_SERVER);
        this.safeWhitelist = safeWhitelist;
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
    public boolean allowEmailOrPhoneNumber(String emailOrPhoneHash) {
        return safeWhitelist.isInWhitelist(emailOrPhoneHash);
    }

    @Override
    protected Uri.Builder getInsecureUri() {
        // buildUpon returns a new builder on each call, so appending endpoint paths never changes
        // the shared constant URI.
        return INSECURE_URI.buildUpon();
    }

    @Override
    protected Uri.Builder getSecureUri() {
        return SECURE_URI.buildUpon();
    }
}
