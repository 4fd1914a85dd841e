/*
 * Wraps the users returned by a contacts get or set call together with the BaseResult freshness
 * and timestamp data, and moves them across a Parcel. The base class writes its fields first and
 * the users list follows, so the Parcel constructor reads them back in that same order.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.pods.User;
import com.google.common.collect.ImmutableList;

import javax.annotation.concurrent.Immutable;

/**
 * Result from getting or setting the Beluga contacts.
 */
@Immutable
public class GetOrSetBelugaContactsResult extends BaseResult implements Parcelable {
    private final ItemWithJsonList<UserWithJson, User> usersList;

    public GetOrSetBelugaContactsResult(DataFreshnessResult dataFreshness, ItemWithJsonList<UserWithJson, User> usersList,
                                        long timestampServerMicroseconds, long timestampDeviceMicroseconds) {
        super(dataFreshness, timestampServerMicroseconds, timestampDeviceMicroseconds);
        this.usersList = usersList;
    }

    private GetOrSetBelugaContactsResult(Parcel parcel) {
        super(parcel);
        this.usersList = parcel.readParcelable(ItemWithJsonList.class.getClassLoader());
    }

    /**
     * Returns null when the list was made from bare users only.
     */
    public ImmutableList<UserWithJson> getUsersWithJson() {
        return usersList.getItemsWithJson();
    }

    /**
     * If only users with JSON were supplied, the bare User list is built from them on the first
     * call and reused afterwards.
     */
    public ImmutableList<User> getUsers() {
        return usersList.getItems();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(this.usersList, flags);
    }

    public static final Parcelable.Creator<GetOrSetBelugaContactsResult> CREATOR = new Parcelable.Creator<GetOrSetBelugaContactsResult>() {
        @Override
        public GetOrSetBelugaContactsResult createFromParcel(Parcel parcel) {
            return new GetOrSetBelugaContactsResult(parcel);
        }

        @Override
        public GetOrSetBelugaContactsResult[] newArray(int size) {
            return new GetOrSetBelugaContactsResult[size];
        }
    };
}
