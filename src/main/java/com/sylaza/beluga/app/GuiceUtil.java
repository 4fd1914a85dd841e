package com.sylaza.beluga.app;

import android.content.Context;

import roboguice.application.RoboApplication;

/**
 * Grab the injector and inject whatever class requires members injected.
 */
public class GuiceUtil
{
    /**
     * The context's application object must be a RoboApplication, or the cast throws
     * ClassCastException. Only fields and methods marked for injection are filled.
     */
    public static void injectMembers(Context context, Object object)
    {
        RoboApplication app = (RoboApplication) context.getApplicationContext();
        app.getInjector().injectMembers(object);
    }
}
