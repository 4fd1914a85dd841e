/*
 * Holds a user id and optional new first and last names for a user update. The values are filled
 * from ModifyUserParamsBuilder and can be sent through a Parcel in the fixed order id, first name,
 * last name.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

@Immutable
public class ModifyUserParams implements Parcelable {
    private final String userId;
    private final String firstName;
    private final String lastName;

    public static ModifyUserParamsBuilder newBuilder() {
        return new ModifyUserParamsBuilder();
    }

    ModifyUserParams(ModifyUserParamsBuilder builder) {
        this.userId = builder.getUserId();
        this.firstName = builder.getFirstName();
        this.lastName = builder.getLastName();
    }

    /**
     * Parcel.readString returns null for a string that was written as null, so an absent name
     * stays absent after the round trip and hasFirstName and hasLastName give the same answers.
     */
    private ModifyUserParams(Parcel parcel) {
        userId = parcel.readString();
        firstName = parcel.readString();
        lastName = parcel.readString();
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Presence is only a null check, so an empty string counts as a supplied name.
     */
    public boolean hasFirstName() {
        return firstName != null;
    }

    public String getFirstName() {
        return firstName;
    }

    public boolean hasLastName() {
        return lastName != null;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(userId);
        parcel.writeString(firstName);
        parcel.writeString(lastName);
    }
    public static final Parcelable.Creator<ModifyUserParams> CREATOR = new Parcelable.Creator<ModifyUserParams>() {
        @Override
        public ModifyUserParams createFromParcel(Parcel parcel) {
            return new ModifyUserParams(parcel);
        }

        @Override
        public ModifyUserParams[] newArray(int size) {
            return new ModifyUserParams[size];
        }
    };
}
