package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.PodUpdate;
import com.sylaza.beluga.pods.User;
import com.google.common.collect.ImmutableList;

import javax.annotation.concurrent.Immutable;

/**
 * Result for fetching one pod: its summary, its most recent updates (newest first) and its users.
 * A NO_DATA result holds a null summary and null lists.
 */
@Immutable
public class FetchPodResult extends BaseResult implements Parcelable {
    private final PodSummaryWithJson podSummaryWithJson;
    private final ItemWithJsonList<PodUpdateWithJson, PodUpdate> updatesList;
    private final ItemWithJsonList<UserWithJson, User> userList;

    public FetchPodResult(DataFreshnessResult dataFreshness,
                          PodSummaryWithJson podSummaryWithJson,
                          ItemWithJsonList<PodUpdateWithJson, PodUpdate> updatesList,
                          ItemWithJsonList<UserWithJson, User> userList,
                          long timestampServerMicroseconds,
                          long timestampDeviceMicroseconds) {
        super(dataFreshness, timestampServerMicroseconds, timestampDeviceMicroseconds);
        this.podSummaryWithJson = podSummaryWithJson;
        this.updatesList = updatesList;
        this.userList = userList;
    }

    /**
     * Must mirror writeToParcel: base fields, the summary, the updates, then the users.
     */
    private FetchPodResult(Parcel parcel) {
        super(parcel);
        podSummaryWithJson = parcel.readParcelable(PodSummaryWithJson.class.getClassLoader());
        updatesList = parcel.readParcelable(ItemWithJsonList.class.getClassLoader());
        userList = parcel.readParcelable(ItemWithJsonList.class.getClassLoader());
    }

    public PodSummaryWithJson getPodSummaryWithJson() {
        return podSummaryWithJson;
    }

    /**
     * Null when the result holds no summary (NO_DATA).
     */
    public PodSummary getPodSummary() {
        return podSummaryWithJson != null ? podSummaryWithJson.getPodSummary() : null;
    }

    /**
     * Null for a NO_DATA result.
     */
    public ItemWithJsonList<PodUpdateWithJson, PodUpdate> getUpdatesList() {
        return updatesList;
    }

    /**
     * Empty, not null, when the result holds no update list.
     */
    public ImmutableList<PodUpdate> getUpdates() {
        return updatesList != null ? updatesList.getItems() : ImmutableList.<PodUpdate>of();
    }

    /**
     * Null when there is no update list or it was built with forItems only.
     */
    public ImmutableList<PodUpdateWithJson> getUpdatesWithJson() {
        return updatesList != null ? updatesList.getItemsWithJson() : null;
    }

    public ItemWithJsonList<UserWithJson, User> getUserList() {
        return userList;
    }

    /**
     * Empty, not null, when the result holds no user list.
     */
    public ImmutableList<User> getUsers() {
        return userList != null ? userList.getItems() : ImmutableList.<User>of();
    }

    /**
     * Null when there is no user list or it was built with forItems only.
     */
    public ImmutableList<UserWithJson> getUsersWithJson() {
        return userList != null ? userList.getItemsWithJson() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(podSummaryWithJson, flags);
        parcel.writeParcelable(updatesList, flags);
        parcel.writeParcelable(userList, flags);
    }

    public static final Parcelable.Creator<FetchPodResult> CREATOR = new Parcelable.Creator<FetchPodResult>() {
        @Override
        public FetchPodResult createFromParcel(Parcel parcel) {
            return new FetchPodResult(parcel);
        }

        @Override
        public FetchPodResult[] newArray(int size) {
            return new FetchPodResult[size];
        }
    };
}
