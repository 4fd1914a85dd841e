/*
 * Wraps the Facebook SDK's authorize flow for one Activity and asks for a fixed permission list.
 * After the dialog listener reports success, getCredentialsAfterSuccess turns the SDK's access
 * token and expiry into FacebookCredentials. The hosting Activity must forward its
 * onActivityResult here so the SDK can finish an authorization started with a request code.
 */
package com.sylaza.beluga.auth;

import android.app.Activity;
import android.content.Intent;

import com.facebook.android.Facebook;
import com.google.inject.Inject;

public class FacebookAuthorizeHelper {

    private static String API_KEY = "YOUR_FACEBOOK_API_KEY";
    private static String[] PERMISSIONS = new String[] {
            "offline_access",
            "email",
            "publish_stream",
            "user_events",
            "user_photo_video_tags"
    };

    private final Activity activity;
    private final Facebook facebook;

    @Inject
    public FacebookAuthorizeHelper(Activity activity, Facebook facebook) {

        this.activity = activity;
        this.facebook = facebook;
    }

    public void showDialog(Facebook.DialogListener listener) {

        facebook.authorize(activity, PERMISSIONS, listener);
    }

    public void showDialog(int activityCode, Facebook.DialogListener listener) {

        facebook.authorize(activity, PERMISSIONS, activityCode, listener);
    }

    public FacebookCredentials getCredentialsAfterSuccess() {

        // Returns null while the SDK holds no access token.
        return facebook.getAccessToken() == null ? null : new FacebookCredentials(facebook.getAccessToken(), facebook.getAccessExpires());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        facebook.authorizeCallback(requestCode, resultCode, data);
    }

}
