/*
 * Pairs a User with a JSON string and exposes both through the ItemWithJson interface, where
 * getItem returns the same User as getUser. Instances are parcelable: the User is written first as
 * a nested Parcelable, then the JSON string, and the private Parcel constructor reads them back in
 * that order.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.pods.User;

import javax.annotation.concurrent.Immutable;

@Immutable
public class UserWithJson implements Parcelable, ItemWithJson<User> {

    @SuppressWarnings("PublicField")
    public static final Parcelable.Creator<UserWithJson> CREATOR = new Creator<UserWithJson>() {
        @Override
        public UserWithJson createFromParcel(Parcel in) {
            return new UserWithJson(in);
        }

        @Override
        public UserWithJson[] newArray(int size) {
            return new UserWithJson[size];
        }
    };
    private final User user;
    private final String json;

    public UserWithJson(User user, String json) {
        this.user = user;
        this.json = json;
    }

    private UserWithJson(Parcel parcel) {
        // As in SignupParams, the User's own class loader is given here to resolve the
        // User. The User must stay first to match writeToParcel.
        this.user = parcel.readParcelable(User.class.getClassLoader());
        this.json = parcel.readString();
    }

    public User getUser() {
        return user;
    }

    @Override
    public User getItem() {
        return user;
    }

    @Override
    public String getJson() {
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // flags passes through to the User so it writes under the same conditions as this wrapper;
        // a null json string round-trips as null.
        parcel.writeParcelable(user, flags);
        parcel.writeString(json);
    }
}
