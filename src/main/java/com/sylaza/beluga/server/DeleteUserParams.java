/*
 * Pairs a user id with the password that confirms deleting that account, and moves both through a
 * Parcel as two strings in a fixed order.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

/**
 * Params for deleting a user's account. The password confirms the request.
 */
@Immutable
public class DeleteUserParams implements Parcelable {
    /**
     * Both fields are stored as given, with no null or empty checks.
     */
    private final String userId;
    private final String password;

    public DeleteUserParams(String userId, String password) {
        this.userId = userId;
        this.password = password;
    }

    /**
     * Same order as writeToParcel: user id, then password.
     */
    private DeleteUserParams(Parcel parcel) {
        userId = parcel.readString();
        password = parcel.readString();
    }

    public String getUserId() {
        return userId;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Written before the password; swapping these two writes without changing the Parcel
        // constructor would swap the two values on read.
        parcel.writeString(userId);
        parcel.writeString(password);
    }

    public static final Parcelable.Creator<DeleteUserParams> CREATOR = new Parcelable.Creator<DeleteUserParams>() {
        @Override
        public DeleteUserParams createFromParcel(Parcel parcel) {
            return new DeleteUserParams(parcel);
        }

        @Override
        public DeleteUserParams[] newArray(int size) {
            return new DeleteUserParams[size];
        }
    };
}
