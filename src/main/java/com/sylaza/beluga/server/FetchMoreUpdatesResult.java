/*
 * Wraps one page of older pod updates together with the freshness and timestamps kept by
 * BaseResult. The list pairs each parsed update with its JSON, and the getters return either side
 * of it. writeToParcel writes the base fields first and then the list, and the Parcel constructor
 * reads them back in that order through super(parcel).
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.pods.PodUpdate;
import com.google.common.collect.ImmutableList;

import javax.annotation.concurrent.Immutable;

/**
 * Result for loading older updates of a pod.
 */
@Immutable
public class FetchMoreUpdatesResult extends BaseResult implements Parcelable {
    /**
     * Unlike FetchPodResult, the getters here have no null guard, so this list must be non-null
     * for getPodUpdates and getPodUpdatesWithJson to work.
     */
    private final ItemWithJsonList<PodUpdateWithJson, PodUpdate> podUpdatesList;

    public FetchMoreUpdatesResult(DataFreshnessResult dataFreshness,
                                  ItemWithJsonList<PodUpdateWithJson, PodUpdate> podUpdatesList,
                                  long timestampServerMicroseconds,
                                  long timestampDeviceMicroseconds) {
        super(dataFreshness, timestampServerMicroseconds, timestampDeviceMicroseconds);
        this.podUpdatesList = podUpdatesList;
    }

    /**
     * Must mirror writeToParcel: base fields, then the update list.
     */
    private FetchMoreUpdatesResult(Parcel parcel) {
        // Has to come first, because BaseResult's fields sit at the start of the Parcel.
        super(parcel);
        podUpdatesList = parcel.readParcelable(ItemWithJsonList.class.getClassLoader());
    }

    public ItemWithJsonList<PodUpdateWithJson, PodUpdate> getPodUpdatesList() {
        return podUpdatesList;
    }

    public ImmutableList<PodUpdate> getPodUpdates() {
        // Parsed updates only; the JSON side comes from getPodUpdatesWithJson.
        return podUpdatesList.getItems();
    }

    public ImmutableList<PodUpdateWithJson> getPodUpdatesWithJson() {
        // Null when the list was built with forItems only.
        return podUpdatesList.getItemsWithJson();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Written after super.writeToParcel, so its position matches the read in the Parcel
        // constructor.
        parcel.writeParcelable(podUpdatesList, flags);
    }

    public static final Parcelable.Creator<FetchMoreUpdatesResult> CREATOR = new Parcelable.Creator<FetchMoreUpdatesResult>() {
        @Override
        public FetchMoreUpdatesResult createFromParcel(Parcel parcel) {
            return new FetchMoreUpdatesResult(parcel);
        }

        @Override
        public FetchMoreUpdatesResult[] newArray(int size) {
            return new FetchMoreUpdatesResult[size];
        }
    };
}
