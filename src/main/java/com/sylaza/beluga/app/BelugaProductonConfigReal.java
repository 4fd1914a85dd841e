/*
 * Unrestricted production config: no whale title bar color override (null), whitelist filtering
 * off, and every email or phone identifier allowed.
 */
package com.sylaza.beluga.app;

import android.content.pm.PackageInfo;

import com.google.inject.Inject;

public class BelugaProductonConfigReal extends BelugaProductionConfigBase {

    @Inject
    BelugaProductonConfigReal(PackageInfo packageInfo) {
        super(packageInfo);
    }

    @Override
    public Integer getOverrideTitlebarWhaleColor() {
        return null;
    }

    @Override
    public boolean requiresWhitelisFiltering() {
        return false;
    }

    @Override
    public boolean allowEmailOrPhoneNumber(String emailOrPhoneHash) {
        return true;
    }

}
