/*
 * Immutable Facebook access token and expiry that can travel between Android components as a
 * Parcelable; AuthPrefsUtil stores the same two values in preferences. The token is written before
 * the expiry, and the private Parcel constructor reads them back in that order, which both sides
 * must keep.
 */
package com.sylaza.beluga.auth;

import android.os.Parcel;
import android.os.Parcelable;

public class FacebookCredentials implements Parcelable {

    private final String token;
    /**
     * Expiry as the Facebook SDK reports it; AuthPrefsUtil treats a stored -1 as absent.
     */
    private final long expires;

    public FacebookCredentials(String token, long expires) {
        this.token = token;
        this.expires = expires;
    }

    private FacebookCredentials(Parcel parcel) {
        this.token = parcel.readString();
        this.expires = parcel.readLong();
    }

    public String getToken() {
        return token;
    }

    public long getExpires() {
        return expires;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeString(token);
        parcel.writeLong(expires);
    }

    public static final Parcelable.Creator<FacebookCredentials> CREATOR = new Parcelable.Creator<FacebookCredentials>()
    {

        @Override
        public FacebookCredentials createFromParcel(Parcel parcel) {
            return new FacebookCredentials(parcel);
        }

        @Override
        public FacebookCredentials[] newArray(int i) {
            return new FacebookCredentials[i];
        }
    };
}
