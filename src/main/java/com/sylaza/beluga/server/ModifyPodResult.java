/*
 * Returns the outcome of a pod change: a pod summary with its JSON and a list of users as an
 * ItemWithJsonList, plus the BaseResult freshness and timestamps. Across a Parcel the base fields
 * go first, then the summary, then the user list, and the Parcel constructor reads them back in
 * that order.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.User;
import com.google.common.collect.ImmutableList;

public class ModifyPodResult extends BaseResult implements Parcelable {
    private final PodSummaryWithJson podSummaryWithjson;
    private final ItemWithJsonList<UserWithJson, User> userList;

    public ModifyPodResult(DataFreshnessResult dataFreshness, PodSummaryWithJson podSummaryWithjson,
                           ItemWithJsonList<UserWithJson, User> userList, long timestampServerMicroseconds,
                           long timestampDeviceMicroseconds) {
        super(dataFreshness, timestampServerMicroseconds, timestampDeviceMicroseconds);
        this.podSummaryWithjson = podSummaryWithjson;
        this.userList = userList;
    }

    private ModifyPodResult(Parcel parcel) {
        super(parcel);
        podSummaryWithjson = parcel.readParcelable(PodSummary.class.getClassLoader());
        userList = parcel.readParcelable(ItemWithJsonList.class.getClassLoader());
    }

    public PodSummaryWithJson getPodSummaryWithJson() {
        return podSummaryWithjson;
    }

    public ItemWithJsonList<UserWithJson, User> getUserList() {
        return userList;
    }

    /**
     * Returns null when the list was created from bare users only.
     */
    public ImmutableList<UserWithJson> getUsersWithJson() {
        return userList.getItemsWithJson();
    }

    /**
     * When only users with JSON were given, the User list is derived from them on the first call
     * and cached in the list object.
     */
    public ImmutableList<User> getUsers() {
        return userList.getItems();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(podSummaryWithjson, flags);
        parcel.writeParcelable(userList, flags);
    }

    public static final Parcelable.Creator<ModifyPodResult> CREATOR = new Parcelable.Creator<ModifyPodResult>() {
        @Override
        public ModifyPodResult createFromParcel(Parcel parcel) {
            return new ModifyPodResult(parcel);
        }

        @Override
        public ModifyPodResult[] newArray(int size) {
            return new ModifyPodResult[size];
        }
    };
}
