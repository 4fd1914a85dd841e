/*
 * Configures automated test runs: the AUTOMATION run type, push notifications off, whitelist
 * filtering off and every email or phone number allowed. BelugaConfig builds the login, signup and
 * Facebook login URIs from the https root and every other endpoint from the http one.
 */
package com.sylaza.beluga.app;

import android.content.pm.PackageInfo;
import android.net.Uri;

import com.google.inject.Inject;

/**
 * For automated test runs against the production hosts: push disabled and every identity allowed.
 */
public class BelugaAutomationConfig extends BelugaConfig {

    private static final Uri INSECURE_URI = Uri.parse("http://www.podservice.example/");

    private static final Uri SECURE_URI = Uri.parse("https://www.podservice.example/");

    @Inject
    BelugaAutomationConfig(PackageInfo packageInfo) {
        // Any run type other than PROD turns on the debug log file in BelugaApplication.
        super(packageInfo, RunType.AUTOMATION);
    }

    @Override
    public String getCookieDomain() {
        return "podservice.example";
    }

    @Override
    public boolean supportsPushNotifications() {
        return false;
    }

    @Override
    public boolean requiresWhitelisFiltering() {
        return false;
    }

    @Override
    public boolean allowEmailOrPhoneNumber(String emailOrPhoneHash) {
        return true;
    }

    @Override
    protected Uri.Builder getInsecureUri() {
        return INSECURE_URI.buildUpon();
    }

    @Override
    protected Uri.Builder getSecureUri() {
        return SECURE_URI.buildUpon();
    }
}
