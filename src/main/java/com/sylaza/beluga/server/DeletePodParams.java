/*
 * Holds the id of one pod for a delete-or-leave request and moves it across a Parcel as a single
 * string.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

/**
 * Params for deleting a pod, or for leaving it.
 */
@Immutable
public class DeletePodParams implements Parcelable {
    /**
     * Stored as given; nothing checks it for null or empty.
     */
    private final String podId;

    public DeletePodParams(String podId) {
        this.podId = podId;
    }

    private DeletePodParams(Parcel parcel) {
        podId = parcel.readString();
    }

    public String getPodId() {
        return podId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The only value written, so the Parcel constructor reads exactly one string back.
        parcel.writeString(podId);
    }

    public static final Parcelable.Creator<DeletePodParams> CREATOR = new Parcelable.Creator<DeletePodParams>() {
        @Override
        public DeletePodParams createFromParcel(Parcel parcel) {
            return new DeletePodParams(parcel);
        }

        @Override
        public DeletePodParams[] newArray(int size) {
            return new DeletePodParams[size];
        }
    };
}
