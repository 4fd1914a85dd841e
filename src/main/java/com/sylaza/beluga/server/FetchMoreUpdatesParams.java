/*
 * Describes a page of older pod updates by pod id, start index and count, and moves those three
 * values through a Parcel in that order.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

/**
 * Params for loading older updates of a pod: numToFetch updates going back from startIndex.
 */
@Immutable
public class FetchMoreUpdatesParams implements Parcelable {
    private final String podId;
    /**
     * Neither int is range-checked, so negative or zero values are stored and sent as given.
     */
    private final int startIndex;
    private final int numToFetch;

    public FetchMoreUpdatesParams(String podId, int startIndex, int numToFetch) {
        this.podId = podId;
        this.startIndex = startIndex;
        this.numToFetch = numToFetch;
    }

    /**
     * Same order as writeToParcel: pod id, start index, count.
     */
    private FetchMoreUpdatesParams(Parcel parcel) {
        podId = parcel.readString();
        startIndex = parcel.readInt();
        numToFetch = parcel.readInt();
    }

    public String getPodId() {
        return podId;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumToFetch() {
        return numToFetch;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(podId);
        // Ints are written raw, so the reader must take two ints after the string in this order;
        // startIndex 40 and numToFetch 20 come back as 40 and 20 only while both methods agree.
        parcel.writeInt(startIndex);
        parcel.writeInt(numToFetch);
    }

    public static final Parcelable.Creator<FetchMoreUpdatesParams> CREATOR = new Parcelable.Creator<FetchMoreUpdatesParams>() {
        @Override
        public FetchMoreUpdatesParams createFromParcel(Parcel parcel) {
            return new FetchMoreUpdatesParams(parcel);
        }

        @Override
        public FetchMoreUpdatesParams[] newArray(int size) {
            return new FetchMoreUpdatesParams[size];
        }
    };
}
