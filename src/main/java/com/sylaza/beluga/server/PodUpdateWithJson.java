package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.pods.PodUpdate;

import javax.annotation.concurrent.Immutable;

/**
 * A PodUpdate together with the JSON it was read from. The JSON may be null when the pod update was
 * built in memory.
 */
@Immutable
public class PodUpdateWithJson implements Parcelable, ItemWithJson<PodUpdate> {

    @SuppressWarnings("PublicField")
    public static final Parcelable.Creator<PodUpdateWithJson> CREATOR = new Creator<PodUpdateWithJson>() {
        @Override
        public PodUpdateWithJson createFromParcel(Parcel in) {
            return new PodUpdateWithJson(in);
        }

        @Override
        public PodUpdateWithJson[] newArray(int size) {
            return new PodUpdateWithJson[size];
        }
    };
    private final PodUpdate podUpdate;
    private final String json;

    public PodUpdateWithJson(PodUpdate podUpdate, String json) {
        this.podUpdate = podUpdate;
        this.json = json;
    }

    private PodUpdateWithJson(Parcel parcel) {
        // Same order as writeToParcel: the PodUpdate, then the JSON.
        this.podUpdate = parcel.readParcelable(PodUpdate.class.getClassLoader());
        this.json = parcel.readString();
    }

    public PodUpdate getPodUpdate() {
        return podUpdate;
    }

    /**
     * Returns the same PodUpdate as getPodUpdate; this form satisfies ItemWithJson.
     */
    @Override
    public PodUpdate getItem() {
        return podUpdate;
    }

    @Override
    public String getJson() {
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(podUpdate, flags);
        parcel.writeString(json);
    }
}
