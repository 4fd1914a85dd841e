/*
 * Holds five strings from a Facebook login: first and last name, email address, a Facebook id and
 * a token. The Parcel constructor reads them back in the order writeToParcel writes them. The
 * getters expose the names, the email address and the token.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

/**
 * The Facebook profile sent back by a Facebook login for an account the backend does not know
 * yet. Signup is prefilled from it and sends the token along.
 */
@Immutable
public class FacebookLoginProfileInfo implements Parcelable {
    private final String firstName;
    private final String lastName;
    private final String emailAddress;
    private final String fbid;
    /**
     * Stored as given; none of the five fields is checked for null or empty.
     */
    private final String fbatToken;

    public FacebookLoginProfileInfo(String firstName, String lastName, String emailAddress,
                                    String fbid, String fbatToken) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.emailAddress = emailAddress;
        this.fbid = fbid;
        this.fbatToken = fbatToken;
    }

    /**
     * Same order as writeToParcel, which is the constructor's order.
     */
    private FacebookLoginProfileInfo(Parcel parcel) {
        firstName = parcel.readString();
        lastName = parcel.readString();
        emailAddress = parcel.readString();
        fbid = parcel.readString();
        fbatToken = parcel.readString();
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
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
        // Five strings in a row with no tags, so the reader relies only on position; a new field
        // must go at the same spot in this method and in the Parcel constructor.
        parcel.writeString(firstName);
        parcel.writeString(lastName);
        parcel.writeString(emailAddress);
        parcel.writeString(fbid);
        parcel.writeString(fbatToken);
    }

    /**
     * Android finds this static field by name when it rebuilds the object from a Parcel.
     */
    public static final Parcelable.Creator<FacebookLoginProfileInfo> CREATOR = new Parcelable.Creator<FacebookLoginProfileInfo>() {
        @Override
        public FacebookLoginProfileInfo createFromParcel(Parcel parcel) {
            return new FacebookLoginProfileInfo(parcel);
        }

        @Override
        public FacebookLoginProfileInfo[] newArray(int size) {
            return new FacebookLoginProfileInfo[size];
        }
    };
}
