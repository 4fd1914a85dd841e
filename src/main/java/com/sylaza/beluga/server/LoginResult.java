/*
 * Carries the logged-in user, together with the JSON the user was read from, and the login cookie,
 * as one Parcelable value. writeToParcel writes the user and then the cookie. CREATOR calls the
 * parcel constructor, which reads them back in that same order.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.pods.User;

import javax.annotation.concurrent.Immutable;

/**
 * Result of logging in or signing up: the logged-in user and the login cookie, or null when no
 * cookie is held.
 */
@Immutable
public class LoginResult implements Parcelable {
    private final UserWithJson userWithJson;
    private final ParcelableCookie userCookie;

    public LoginResult(UserWithJson userWithJson, ParcelableCookie userCookie) {
        this.userWithJson = userWithJson;
        this.userCookie = userCookie;
    }

    /**
     * Same order as writeToParcel: the user, then the cookie.
     */
    private LoginResult(Parcel parcel) {
        // Each read is given the class loader of the expected type, so the Parcel can create that
        // class from the name stored in the stream.
        userWithJson = parcel.readParcelable(UserWithJson.class.getClassLoader());
        userCookie = parcel.readParcelable(ParcelableCookie.class.getClassLoader());
    }

    public UserWithJson getUserWithJson() {
        return userWithJson;
    }

    public User getUser() {
        // Delegates to the wrapper, so a LoginResult built with a null userWithJson throws
        // NullPointerException here.
        return userWithJson.getUser();
    }

    public ParcelableCookie getUserCookie() {
        return userCookie;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeParcelable writes a null marker for a null value, so a result with no cookie is
        // read back with a null cookie.
        parcel.writeParcelable(userWithJson, flags);
        parcel.writeParcelable(userCookie, flags);
    }

    public static final Parcelable.Creator<LoginResult> CREATOR = new Parcelable.Creator<LoginResult>() {
        @Override
        public LoginResult createFromParcel(Parcel parcel) {
            return new LoginResult(parcel);
        }

        @Override
        public LoginResult[] newArray(int size) {
            return new LoginResult[size];
        }
    };
}
