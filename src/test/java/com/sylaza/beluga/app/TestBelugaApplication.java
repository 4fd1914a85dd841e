package com.sylaza.beluga.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.sylaza.beluga.server.BelugaService;

import org.robolectric.Robolectric;

/**
 * Robolectric runs the tests with this subclass of BelugaApplication (it picks "Test" + the
 * manifest's application class). It only does the host's part that Robolectric leaves out: an
 * installed package carries its signing certificate, and binding to BelugaService creates it.
 */
public class TestBelugaApplication extends BelugaApplication {
    /** A stand-in release certificate: any certificate but the debug one selects the production keys. */
    private static final String RELEASE_SIGNATURE = "3082010a0282010100c0ffee";

    @Override
    public void onCreate() {
        PackageInfo packageInfo = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        packageInfo.signatures = new Signature[] { new Signature(RELEASE_SIGNATURE) };
        super.onCreate();
        BelugaService service = Robolectric.buildService(BelugaService.class).create().get();
        shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, BelugaService.class), service.onBind(new Intent()));
    }
}
