package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.pods.PodSummary;
import com.sylaza.beluga.pods.User;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

import javax.annotation.concurrent.Immutable;

/**
 * Result for fetching the list of pods: the pod summaries, their users, and for an incremental
 * fetch the ids of pods deleted since. A NO_DATA result holds null lists; a search result holds no
 * users.
 */
@Immutable
public class FetchPodsResult extends BaseResult implements Parcelable {
    private final ItemWithJsonList<PodSummaryWithJson, PodSummary> podSummaryList;
    private final ItemWithJsonList<UserWithJson, User> userList;
    private final ImmutableList<String> deletedPodIds;
    private final boolean isIncrementalResults;

    public FetchPodsResult(DataFreshnessResult dataFreshness,
                           ItemWithJsonList<PodSummaryWithJson, PodSummary> podSummaryList,
                           ItemWithJsonList<UserWithJson, User> userList,
                           ImmutableList<String> deletedPodIds,
                           boolean isIncrementalResults,
                           long timestampServerMicroseconds,
                           long timestampDeviceMicroseconds) {
        super(dataFreshness, timestampServerMicroseconds, timestampDeviceMicroseconds);
        this.podSummaryList = podSummaryList;
        this.userList = userList;
        this.deletedPodIds = deletedPodIds;
        this.isIncrementalResults = isIncrementalResults;
    }

    /**
     * Reads fields in the same order writeToParcel writes them: base fields, the two lists, the
     * deleted ids (null-flagged), then the flag.
     */
    private FetchPodsResult(Parcel parcel) {
        super(parcel);
        podSummaryList = parcel.readParcelable(ItemWithJsonList.class.getClassLoader());
        userList = parcel.readParcelable(ItemWithJsonList.class.getClassLoader());
        if (parcel.readInt() != 0) {
            ArrayList<String> ids = new ArrayList<String>();
            parcel.readStringList(ids);
            deletedPodIds = ImmutableList.copyOf(ids);
        } else {
            deletedPodIds = null;
        }
        isIncrementalResults = parcel.readInt() != 0;
    }

    public ItemWithJsonList<PodSummaryWithJson, PodSummary> getPodSummaryList() {
        return podSummaryList;
    }

    /**
     * Null when there is no pod list or it was built with forItems only.
     */
    public ImmutableList<PodSummaryWithJson> getPodSummariesWithJson() {
        return podSummaryList != null ? podSummaryList.getItemsWithJson() : null;
    }

    /**
     * Empty, not null, when the result holds no pod list (NO_DATA).
     */
    public ImmutableList<PodSummary> getPodSummaries() {
        return podSummaryList != null ? podSummaryList.getItems() : ImmutableList.<PodSummary>of();
    }

    public ItemWithJsonList<UserWithJson, User> getUserList() {
        return userList;
    }

    /**
     * Null when there is no user list or it was built with forItems only.
     */
    public ImmutableList<UserWithJson> getUsersWithJson() {
        return userList != null ? userList.getItemsWithJson() : null;
    }

    /**
     * Empty, not null, when the result holds no user list (NO_DATA or a search).
     */
    public ImmutableList<User> getUsers() {
        return userList != null ? userList.getItems() : ImmutableList.<User>of();
    }

    /**
     * Ids of pods deleted since the last fetch; only meaningful for incremental results.
     */
    public ImmutableList<String> getDeletedPodIds() {
        return deletedPodIds;
    }

    public boolean isIncrementalResults() {
        return isIncrementalResults;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(podSummaryList, flags);
        parcel.writeParcelable(userList, flags);
        if (deletedPodIds != null) {
            parcel.writeInt(1);
            parcel.writeStringList(deletedPodIds);
        } else {
            parcel.writeInt(0);
        }
        parcel.writeInt(isIncrementalResults ? 1 : 0);
    }

    public static final Parcelable.Creator<FetchPodsResult> CREATOR = new Parcelable.Creator<FetchPodsResult>() {
        @Override
        public FetchPodsResult createFromParcel(Parcel parcel) {
            return new FetchPodsResult(parcel);
        }

        @Override
        public FetchPodsResult[] newArray(int size) {
            return new FetchPodsResult[size];
        }
    };
}
