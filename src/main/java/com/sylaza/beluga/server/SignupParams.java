/*
 * Carries signup data (credentials, first name, last name, phone number and an fbatToken) in final
 * fields that can travel as a Parcel. writeToParcel and the private Parcel constructor must keep
 * the same field order: credentials as a nested Parcelable first, then the four strings. CREATOR
 * is what Android uses to rebuild an instance from a Parcel.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.auth.BelugaCredentials;

public class SignupParams implements Parcelable {
    @SuppressWarnings("PublicInnerClass")
    public static final Parcelable.Creator<SignupParams> CREATOR = new Creator<SignupParams>() {
        public SignupParams createFromParcel(Parcel in) {
            return new SignupParams(in);
        }

        public SignupParams[] newArray(int size) {
            return new SignupParams[size];
        }
    };
    private final BelugaCredentials credentials;
    private final String firstName;
    private final String lastName;
    private final String phoneNumber;
    private final String fbatToken;

    public SignupParams(BelugaCredentials credentials, String firstName,
                        String lastName, String phoneNumber, String fbatToken) {
        this.credentials = credentials;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phoneNumber = phoneNumber;
        this.fbatToken = fbatToken;
    }

    private SignupParams(Parcel parcel) {
        // The BelugaCredentials class loader is passed so the nested Parcelable's class can be
        // resolved while unmarshalling; null credentials written by writeParcelable read back as
        // null.
        credentials = parcel.readParcelable(BelugaCredentials.class.getClassLoader());
        firstName = parcel.readString();
        lastName = parcel.readString();
        phoneNumber = parcel.readString();
        fbatToken = parcel.readString();
    }

    public BelugaCredentials getCredentials() {
        return credentials;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getFbatToken() {
        return fbatToken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // flags is forwarded so the nested credentials write under the same conditions as this
        // object.
        parcel.writeParcelable(credentials, flags);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(phoneNumber);
        parcel.writeString(fbatToken);
    }
}
