/*
 * Names one update, by pod id and creation time in microseconds, for an image-share request.
 * newBuilder returns a ShareImageParamsBuilder. The package-private constructor copies that
 * builder's two values into this instance. In a Parcel the params are stored as a String followed
 * by a long.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

/**
 * Params for sharing the image of an update, which is identified by its pod id and creation time
 * in microseconds.
 */
@Immutable
public class ShareImageParams implements Parcelable {
    private final String podId;
    private final long updateTimestamp;

    public static ShareImageParamsBuilder newBuilder() {
        return new ShareImageParamsBuilder();
    }

    /**
     * Both values are copied at construction, so later changes to the builder do not affect this
     * instance.
     */
    ShareImageParams(ShareImageParamsBuilder builder) {
        this.podId = builder.getPodId();
        this.updateTimestamp = builder.getUpdateTimestamp();
    }

    /**
     * Same order as writeToParcel: pod id, then timestamp.
     */
    private ShareImageParams(Parcel parcel) {
        podId = parcel.readString();
        updateTimestamp = parcel.readLong();
    }

    public String getPodId() {
        return podId;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(podId);
        // Writing a long keeps the full microsecond value without narrowing.
        parcel.writeLong(updateTimestamp);
    }

    public static final Parcelable.Creator<ShareImageParams> CREATOR = new Parcelable.Creator<ShareImageParams>() {
        @Override
        public ShareImageParams createFromParcel(Parcel parcel) {
            return new ShareImageParams(parcel);
        }

        @Override
        public ShareImageParams[] newArray(int size) {
            return new ShareImageParams[size];
        }
    };
}
