package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

/**
 * Params for fetching the list of pods. A non-empty filter string makes it a search over the
 * cached pods instead.
 */
@Immutable
public class FetchPodsParams implements Parcelable {
    private final DataFreshnessParam dataFreshness;
    private final String filterString;
    private final long sinceParam;

    public static FetchPodsParamsBuilder newBuilder() {
        return new FetchPodsParamsBuilder();
    }

    /**
     * Copies the builder's current values, so later builder changes do not affect this instance.
     */
    FetchPodsParams(FetchPodsParamsBuilder builder) {
        this.dataFreshness = builder.getDataFreshness();
        this.filterString = builder.getFilterString();
        this.sinceParam = builder.getSinceParam();
    }

    /**
     * Same order as writeToParcel: freshness, filter string, since.
     */
    private FetchPodsParams(Parcel parcel) {
        dataFreshness = (DataFreshnessParam) parcel.readSerializable();
        filterString = parcel.readString();
        sinceParam = parcel.readLong();
    }

    public DataFreshnessParam getDataFreshness() {
        return dataFreshness;
    }

    public String getFilterString() {
        return filterString;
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
        parcel.writeString(filterString);
        parcel.writeLong(sinceParam);
    }

    public static final Parcelable.Creator<FetchPodsParams> CREATOR = new Parcelable.Creator<FetchPodsParams>() {
        @Override
        public FetchPodsParams createFromParcel(Parcel parcel) {
            return new FetchPodsParams(parcel);
        }

        @Override
        public FetchPodsParams[] newArray(int size) {
            return new FetchPodsParams[size];
        }
    };
}
