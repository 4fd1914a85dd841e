/*
 * Adds the update that was sent, together with its JSON, to the fields BaseResult holds: data
 * freshness and server and device timestamps in microseconds. In the parcel the BaseResult fields
 * come first, then the update.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

/**
 * Result of sending an update: the update as the server stored it, with its JSON.
 */
@Immutable
public class SendUpdateResult extends BaseResult implements Parcelable {
    private final PodUpdateWithJson podUpdateWithJson;

    public SendUpdateResult(DataFreshnessResult dataFreshness, PodUpdateWithJson podUpdateWithJson,
                            long timestampServerMicroseconds, long timestampDeviceMicroseconds) {
        // Passes the freshness and both microsecond timestamps to BaseResult.
        super(dataFreshness, timestampServerMicroseconds, timestampDeviceMicroseconds);
        this.podUpdateWithJson = podUpdateWithJson;
    }

    /**
     * Must mirror writeToParcel: base fields first, then the update.
     */
    private SendUpdateResult(Parcel parcel) {
        // BaseResult reads its own fields first. The update is then read from where those fields
        // end, so both sides must agree on the base layout.
        super(parcel);
        podUpdateWithJson = parcel.readParcelable(PodUpdateWithJson.class.getClassLoader());
    }

    public PodUpdateWithJson getPodUpdateWithJson() {
        return podUpdateWithJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Kept before the update write to match the read order in the parcel constructor.
        super.writeToParcel(parcel, flags);
        parcel.writeParcelable(podUpdateWithJson, flags);
    }

    public static final Parcelable.Creator<SendUpdateResult> CREATOR = new Parcelable.Creator<SendUpdateResult>() {
        @Override
        public SendUpdateResult createFromParcel(Parcel parcel) {
            return new SendUpdateResult(parcel);
        }

        @Override
        public SendUpdateResult[] newArray(int size) {
            return new SendUpdateResult[size];
        }
    };
}
