/*
 * Carries a fetch-one-pod request: pod id, freshness mode, update count and an optional last-read
 * index. newBuilder starts a FetchPodParamsBuilder, whose build() passes the builder to the
 * package-private constructor, which copies each value. writeToParcel and the Parcel constructor
 * agree on a five-value order. In that order the enum travels as a Serializable and the boolean as
 * an int.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

/**
 * Params for fetching one pod with its most recent updates. When updateLastRead is set, the
 * server is also told the index of the last update read.
 */
@Immutable
public class FetchPodParams implements Parcelable {
    private final String podId;
    /**
     * An enum, so it goes out through writeSerializable and is cast back on read.
     */
    private final DataFreshnessParam dataFreshness;
    private final int numToFetch;
    private final boolean updateLastRead;
    /**
     * The builder defaults this to -1 with updateLastRead false, so an unset index comes paired
     * with a false flag.
     */
    private final int updateLastReadIndex;

    public static FetchPodParamsBuilder newBuilder() {
        return new FetchPodParamsBuilder();
    }

    /**
     * Copies the builder's current values, so later builder changes do not affect this instance.
     */
    FetchPodParams(FetchPodParamsBuilder builder) {
        this.podId = builder.getPodId();
        this.dataFreshness = builder.getDataFreshness();
        this.numToFetch = builder.getNumToFetch();
        this.updateLastRead = builder.getUpdateLastRead();
        this.updateLastReadIndex = builder.getUpdateLastReadIndex();
    }

    /**
     * Same order as writeToParcel.
     */
    private FetchPodParams(Parcel parcel) {
        podId = parcel.readString();
        // readSerializable returns Object, so the cast restores the enum type; a null written
        // earlier reads back as null.
        dataFreshness = (DataFreshnessParam) parcel.readSerializable();
        numToFetch = parcel.readInt();
        // The boolean travels as an int: writeToParcel sends 1 or 0, and any non-zero value read
        // counts as true.
        updateLastRead = parcel.readInt() != 0;
        updateLastReadIndex = parcel.readInt();
    }

    public String getPodId() {
        return podId;
    }

    public DataFreshnessParam getDataFreshness() {
        return dataFreshness;
    }

    public int getNumToFetch() {
        return numToFetch;
    }

    public boolean getUpdateLastRead() {
        return updateLastRead;
    }

    public int getUpdateLastReadIndex() {
        return updateLastReadIndex;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(podId);
        parcel.writeSerializable(dataFreshness);
        parcel.writeInt(numToFetch);
        // Must stay between numToFetch and the index to match the three int reads in the Parcel
        // constructor.
        parcel.writeInt(updateLastRead ? 1 : 0);
        parcel.writeInt(updateLastReadIndex);
    }

    public static final Parcelable.Creator<FetchPodParams> CREATOR = new Parcelable.Creator<FetchPodParams>() {
        @Override
        public FetchPodParams createFromParcel(Parcel parcel) {
            return new FetchPodParams(parcel);
        }

        @Override
        public FetchPodParams[] newArray(int size) {
            return new FetchPodParams[size];
        }
    };
}
