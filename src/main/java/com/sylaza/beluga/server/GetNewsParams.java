/*
 * Holds the freshness mode, item cap and since time for one news fetch, built once from
 * GetNewsParamsBuilder and passed between processes in a Parcel. The freshness enum goes through
 * writeSerializable, while the two numbers use writeInt and writeLong.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

/**
 * Params for fetching the news feed.
 */
@Immutable
public class GetNewsParams implements Parcelable {
    private final DataFreshnessParam dataFreshness;
    private final int maxItems;
    private final long sinceParam;

    public static GetNewsParamsBuilder newBuilder() {
        return new GetNewsParamsBuilder();
    }

    /**
     * Copies the builder's current values, so later changes to the builder leave this object
     * unchanged.
     */
    GetNewsParams(GetNewsParamsBuilder builder) {
        this.dataFreshness = builder.getDataFreshness();
        this.maxItems = builder.getMaxItems();
        this.sinceParam = builder.getSinceParam();
    }

    /**
     * Same order as writeToParcel: freshness, max items, since.
     */
    private GetNewsParams(Parcel parcel) {
        // readSerializable returns Object, so this cast relies on writeToParcel having put a
        // DataFreshnessParam in this first slot.
        dataFreshness = (DataFreshnessParam) parcel.readSerializable();
        maxItems = parcel.readInt();
        sinceParam = parcel.readLong();
    }

    public DataFreshnessParam getDataFreshness() {
        return dataFreshness;
    }

    /**
     * -1 (the builder's default) means no limit.
     */
    public int getMaxItems() {
        return maxItems;
    }

    /**
     * Server time in microseconds of the last fetch, or -1 (the builder's default) for a full
     * fetch.
     */
    public long getSinceParam() {
        return sinceParam;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeSerializable(dataFreshness);
        // maxItems is written as an int and sinceParam as a long; swapping either call for the
        // other width would shift every value after it.
        parcel.writeInt(maxItems);
        parcel.writeLong(sinceParam);
    }

    public static final Parcelable.Creator<GetNewsParams> CREATOR = new Parcelable.Creator<GetNewsParams>() {
        @Override
        public GetNewsParams createFromParcel(Parcel parcel) {
            return new GetNewsParams(parcel);
        }

        @Override
        public GetNewsParams[] newArray(int size) {
            return new GetNewsParams[size];
        }
    };
}
