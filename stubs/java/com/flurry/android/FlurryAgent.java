// Stand-in for the Flurry analytics SDK (com.flurry.android, not served): analytics are not
// sent anywhere, so every call does nothing. Only the members the app calls are here.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onEvent(String eventId) {
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
    }
}
