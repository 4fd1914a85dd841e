/*
 * Carries the outcome of creating a pod between processes. The public constructor fills it on the
 * service side, writeToParcel flattens the base fields and then three nested parcelables, and
 * CREATOR rebuilds it through the private parcel constructor. Both user getters are views over the
 * one ItemWithJsonList.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.pods.User;
import com.google.common.collect.ImmutableList;

/**
 * Result of creating a pod: the new pod summary with its JSON, its users, and the first update
 * when one was posted with the pod (otherwise null).
 */
public class CreatePodResult extends BaseResult implements Parcelable {
    private final PodSummaryWithJson podSummaryWithJson;
    private final ItemWithJsonList<UserWithJson, User> userList;
    /**
     * Stays null when no update was posted with the pod. writeParcelable and readParcelable carry
     * a null through the parcel unchanged.
     */
    private final PodUpdateWithJson firstUpdate;

    public CreatePodResult(DataFreshnessResult dataFreshness, PodSummaryWithJson podSummaryWithJson,
                           ItemWithJsonList<UserWithJson, User> userList, PodUpdateWithJson firstUpdate,
                           long timestampServerMicroseconds, long timestampDeviceMicroseconds) {
        super(dataFreshness, timestampServerMicroseconds, timestampDeviceMicroseconds);
        this.podSummaryWithJson = podSummaryWithJson;
        this.userList = userList;
        this.firstUpdate = firstUpdate;
    }

    /**
     * Must mirror writeToParcel: base fields, the pod summary, the user list, then the first
     * update.
     */
    private CreatePodResult(Parcel parcel) {
        super(parcel);
        podSummaryWithJson = parcel.readParcelable(PodSummaryWithJson.class.getClassLoader());
        userList = parcel.readParcelable(ItemWithJsonList.class.getClassLoader());
        firstUpdate = parcel.readParcelable(PodUpdateWithJson.class.getClassLoader());
    }

    public PodSummaryWithJson getPodSummaryWithJson() {
        return podSummaryWithJson;
    }

    /**
     * Reads the same list as getUsers, so the two lists come from the same users.
     */
    public ImmutableList<UserWithJson> getUsersWithJson() {
        return userList.getItemsWithJson();
    }

    public ImmutableList<User> getUsers() {
        return userList.getItems();
    }

    public PodUpdateWithJson getFirstUpdate() {
        return firstUpdate;
    }

    @Override
    public int describeContents() {
        // 0 means none of the contents are file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The superclass fields are written first because super(parcel) reads them first. Any
        // change in order here breaks reading in the constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(podSummaryWithJson, flags);
        parcel.writeParcelable(userList, flags);
        parcel.writeParcelable(firstUpdate, flags);
    }

    public static final Parcelable.Creator<CreatePodResult> CREATOR = new Parcelable.Creator<CreatePodResult>() {
        @Override
        public CreatePodResult createFromParcel(Parcel parcel) {
            return new CreatePodResult(parcel);
        }

        @Override
        public CreatePodResult[] newArray(int size) {
            // Filled with nulls, sized for the platform to fill.
            return new CreatePodResult[size];
        }
    };
}
