/*
 * Immutable pair of login identifier and password that can travel between Android components as a
 * Parcelable. Fields go into the Parcel as identifier then password, and the private constructor
 * reads them back in that order. Both places must keep the same order, or the two values swap.
 */
package com.sylaza.beluga.auth;

import android.os.Parcel;
import android.os.Parcelable;

public class BelugaCredentials implements Parcelable {

    private final String ident;
    private final String password;

    public BelugaCredentials(String ident, String password) {
        this.ident = ident;
        this.password = password;
    }

    /**
     * Used only by CREATOR. It reads the fields in the same order that writeToParcel writes them.
     */
    private BelugaCredentials(Parcel parcel) {
        this.ident = parcel.readString();
        this.password = parcel.readString();
    }

    public String getIdentifier() {
        return ident;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int describeContents() {
        // The object holds no file descriptors, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        parcel.writeString(ident);
        parcel.writeString(password);
    }

    public static final Parcelable.Creator<BelugaCredentials> CREATOR = new Parcelable.Creator<BelugaCredentials>()
    {

        @Override
        public BelugaCredentials createFromParcel(Parcel parcel) {
            return new BelugaCredentials(parcel);
        }

        @Override
        public BelugaCredentials[] newArray(int i) {
            return new BelugaCredentials[i];
        }
    };
}
