package com.sylaza.beluga.app;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

/**
 * Build-specific settings: which server the app talks to, the URI of each endpoint on it, and a
 * few behaviour switches. BelugaGuiceModule binds one subclass.
 *
 * <p>Login, signup and Facebook login go to getSecureUri(); every other endpoint and the images go
 * to getInsecureUri(). Each getter returns a fresh builder, so callers may append to it.
 */
public abstract class BelugaConfig {

    /**
     * The kind of server a config talks to.
     */
    public enum RunType {
        PROD,
        AUTOMATION,
        DEVEL_SERVER,
        LOCAL_SERVER,
    }

    private final PackageInfo packageInfo;
    private final RunType runType;

    BelugaConfig(PackageInfo packageInfo, RunType runType) {
        this.packageInfo = packageInfo;
        this.runType = runType;
    }

    public RunType getRunType() {
        return runType;
    }

    /**
     * The app's version name, or "" if the package has none.
     */
    public String getVersionString() {
        return packageInfo.versionName != null ? packageInfo.versionName : "";
    }

    public String getUserAgent() {
        return "Beluga/" + getVersionString() + " (Linux; U; Android " + Build.VERSION.RELEASE
                + "; " + Build.MODEL + ")";
    }

    /**
     * The domain of the login cookie the server sets.
     */
    public abstract String getCookieDomain();

    public abstract boolean supportsPushNotifications();

    /**
     * Whether the app may send to this email address or phone number.
     */
    public abstract boolean allowEmailOrPhoneNumber(String emailOrPhoneHash);

    public boolean requiresWhitelisFiltering() {
        return true;
    }

    /**
     * A colour for the title bar, or null to keep the default.
     */
    public Integer getOverrideTitlebarColor() {
        return null;
    }

    /**
     * A colour for the title bar's whale button, or null to keep the default.
     */
    public Integer getOverrideTitlebarWhaleColor() {
        return null;
    }

    protected abstract Uri.Builder getInsecureUri();

    protected abstract Uri.Builder getSecureUri();

    public Uri.Builder getLoginUri() {
        return getSecureUri().appendEncodedPath("api/login");
    }

    public Uri.Builder getFacebookLoginUri() {
        return getSecureUri().appendEncodedPath("api/fblogin");
    }

    public Uri.Builder getSignupUri() {
        return getSecureUri().appendEncodedPath("api/signup");
    }

    public Uri.Builder getLogoutUri() {
        return getInsecureUri().appendEncodedPath("api/logout");
    }

    public Uri.Builder getGetPodsUri() {
        return getInsecureUri().appendEncodedPath("api/pods");
    }

    public Uri.Builder getGetPodUri() {
        return getInsecureUri().appendEncodedPath("api/pod");
    }

    public Uri.Builder getCreatePodUri() {
        return getInsecureUri().appendEncodedPath("api/createPod");
    }

    public Uri.Builder getModifyPodUri() {
        return getInsecureUri().appendEncodedPath("api/modifyPod");
    }

    public Uri.Builder getDeletePodUri() {
        return getInsecureUri().appendEncodedPath("api/deletePod");
    }

    public Uri.Builder getSendUpdateUri() {
        return getInsecureUri().appendEncodedPath("api/sendUpdate");
    }

    public Uri.Builder getShareImageUri() {
        return getInsecureUri().appendEncodedPath("api/shareImage");
    }

    public Uri.Builder getSetContactsUri() {
        return getInsecureUri().appendEncodedPath("api/setContacts");
    }

    public Uri.Builder getGetContactsUri() {
        return getInsecureUri().appendEncodedPath("api/getContacts");
    }

    public Uri.Builder getModifyUserUri() {
        return getInsecureUri().appendEncodedPath("api/modifyUser");
    }

    public Uri.Builder getDeleteUserUri() {
        return getInsecureUri().appendEncodedPath("api/deleteUser");
    }

    public Uri.Builder getSetUserImageUri() {
        return getInsecureUri().appendEncodedPath("api/setUserImage");
    }

    public Uri.Builder getSetPodImageUri() {
        return getInsecureUri().appendEncodedPath("api/setPodImage");
    }

    public Uri.Builder getSetUserSettingsUri() {
        return getInsecureUri().appendEncodedPath("api/setUserSettings");
    }

    public Uri.Builder getGetNewsUri() {
        return getInsecureUri().appendEncodedPath("api/news");
    }

    public Uri.Builder getUploadLogUri() {
        return getInsecureUri().appendEncodedPath("api/uploadLog");
    }

    /**
     * The caller appends "q" (the query) and "start" (the index of the first result).
     */
    public Uri.Builder getImageSearchUri() {
        return getInsecureUri().appendEncodedPath("api/imageSearch");
    }

    /**
     * A user's picture scaled to size pixels. The image hash changes with the picture, so it makes
     * the URI change too.
     */
    public Uri.Builder getUserImageUri(int size, String userId, String ihash) {
        return getUserImageUri(size, userId).appendQueryParameter("h", ihash);
    }

    public Uri.Builder getUserImageUri(int size, String userId) {
        return getInsecureUri()
                .appendEncodedPath("img/user")
                .appendPath(userId)
                .appendQueryParameter("s", Integer.toString(size));
    }

    public Uri.Builder getPodImageUri(int size, String podId, String ihash) {
        return getInsecureUri()
                .appendEncodedPath("img/pod")
                .appendPath(podId)
                .appendQueryParameter("s", Integer.toString(size))
                .appendQueryParameter("h", ihash);
    }

    /**
     * The picture of the update that pod podId got at micros (its creation time in µs).
     */
    public Uri.Builder getUpdateImageUri(int size, String podId, long micros) {
        return getInsecureUri()
                .appendEncodedPath("img/update")
                .appendPath(podId)
                .appendPath(Long.toString(micros))
                .appendQueryParameter("s", Integer.toString(size));
    }
}
