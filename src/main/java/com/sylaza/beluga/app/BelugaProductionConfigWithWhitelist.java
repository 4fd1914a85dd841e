/*
 * Production server config that only admits identifiers accepted by BelugaSafeWhitelist and
 * overrides the whale title bar color.
 */
package com.sylaza.beluga.app;

import android.content.pm.PackageInfo;
import android.graphics.Color;

import com.google.inject.Inject;

public class BelugaProductionConfigWithWhitelist extends BelugaProductionConfigBase {

    private final BelugaSafeWhitelist safeWhitelist;

    @Inject
    BelugaProductionConfigWithWhitelist(PackageInfo packageInfo, BelugaSafeWhitelist safeWhitelist) {
        super(packageInfo);
        this.safeWhitelist = safeWhitelist;
    }

    @Override
    public Integer getOverrideTitlebarWhaleColor() {
        // Fully opaque red: alpha 255, red 255, green 0, blue 0.
        return Color.argb(255, 255, 0, 0);
    }

    @Override
    public boolean allowEmailOrPhoneNumber(String emailOrPhoneHash) {
        return safeWhitelist.isInWhitelist(emailOrPhoneHash);
    }
}
