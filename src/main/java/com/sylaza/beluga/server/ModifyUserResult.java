/*
 * Carries the user returned by an update together with the BaseResult freshness and timestamps.
 * Both are sent through a Parcel, with the base fields written and read first.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.pods.User;

public class ModifyUserResult extends BaseResult implements Parcelable {
    private final UserWithJson userWithJson;

    public ModifyUserResult(DataFreshnessResult dataFreshness, UserWithJson userWithJson,
                            long timestampServerMicroseconds, long timestampDeviceMicroseconds) {
        super(dataFreshness, timestampServerMicroseconds, timestampDeviceMicroseconds);
        this.userWithJson = userWithJson;
    }

    private ModifyUserResult(Parcel parcel) {
        super(parcel);
        // The class loader of UserWithJson lets the Parcel find that type's CREATOR while reading.
        userWithJson = parcel.readParcelable(UserWithJson.class.getClassLoader());
    }

    public UserWithJson getUserWithJson() {
        return userWithJson;
    }

    /**
     * Unwraps the bare User from the stored UserWithJson, so this call needs that field to be
     * non-null.
     */
    public User getUser() {
        return userWithJson.getUser();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(userWithJson, flags);
    }

    public static final Parcelable.Creator<ModifyUserResult> CREATOR = new Parcelable.Creator<ModifyUserResult>() {
        @Override
        public ModifyUserResult createFromParcel(Parcel parcel) {
            return new ModifyUserResult(parcel);
        }

        @Override
        public ModifyUserResult[] newArray(int size) {
            return new ModifyUserResult[size];
        }
    };
}
