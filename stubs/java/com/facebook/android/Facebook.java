// Stand-in for the Facebook Android SDK (com.facebook.android, a sign-in service, not served).
// There is no Facebook to talk to: authorize succeeds only when a test or run has set an access
// token on the stand-in (setTestAccessToken, or the system properties stubs.facebook.token and
// stubs.facebook.expires), and cancels otherwise. Listeners are answered at once, on the calling
// thread. Only the members the app calls are here.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Facebook {

    /** The request code authorize(Activity, String[], DialogListener) uses. */
    public static final int DEFAULT_AUTH_ACTIVITY_CODE = 32665;

    public static final String TOKEN = "access_token";
    public static final String EXPIRES = "expires_in";

    private static String testAccessToken;
    private static long testAccessExpires;
    private static final List<Bundle> postedFeeds = new ArrayList<Bundle>();
    private static int nextPostId = 1;

    /**
     * Callbacks of authorize and dialog.
     */
    public static interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private final String appId;
    private String accessToken;
    private long accessExpires;

    public Facebook(String appId) {
        if (appId == null) {
            throw new IllegalArgumentException("You must specify your application ID when instantiating a Facebook object.");
        }
        this.appId = appId;
    }

    /**
     * Sets the token the stand-in hands out on the next authorize (null: authorize cancels).
     * expiresMillis is the expiry time in milliseconds since the epoch, 0 for none.
     */
    public static synchronized void setTestAccessToken(String token, long expiresMillis) {
        testAccessToken = token;
        testAccessExpires = expiresMillis;
    }

    /**
     * The parameters of each "feed" dialog that completed, oldest first.
     */
    public static synchronized List<Bundle> getPostedFeeds() {
        return new ArrayList<Bundle>(postedFeeds);
    }

    private static synchronized String grantedToken() {
        if (testAccessToken != null) {
            return testAccessToken;
        }
        String prop = System.getProperty("stubs.facebook.token");
        return prop == null || prop.length() == 0 ? null : prop;
    }

    private static synchronized long grantedExpires() {
        if (testAccessToken != null) {
            return testAccessExpires;
        }
        return Long.getLong("stubs.facebook.expires", 0L);
    }

    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        authorize(activity, permissions, DEFAULT_AUTH_ACTIVITY_CODE, listener);
    }

    public void authorize(Activity activity, String[] permissions, int activityCode, DialogListener listener) {
        String token = grantedToken();
        if (token == null) {
            listener.onCancel();
            return;
        }
        accessToken = token;
        accessExpires = grantedExpires();
        Bundle values = new Bundle();
        values.putString(TOKEN, accessToken);
        long expiresIn = accessExpires == 0 ? 0 : Math.max(0, (accessExpires - System.currentTimeMillis()) / 1000);
        values.putString(EXPIRES, String.valueOf(expiresIn));
        listener.onComplete(values);
    }

    /**
     * The stand-in starts no activity, so there is no result to take here.
     */
    public void authorizeCallback(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Shows a dialog; only "feed" is known. It completes with a post id while a token is held.
     */
    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        if (!"feed".equals(action)) {
            listener.onFacebookError(new FacebookError("Unknown dialog: " + action));
            return;
        }
        if (!isSessionValid()) {
            listener.onCancel();
            return;
        }
        Bundle values = new Bundle();
        synchronized (Facebook.class) {
            postedFeeds.add(new Bundle(parameters));
            values.putString("post_id", appId + "_" + (nextPostId++));
        }
        listener.onComplete(values);
    }

    public boolean isSessionValid() {
        return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getAccessExpires() {
        return accessExpires;
    }
}
