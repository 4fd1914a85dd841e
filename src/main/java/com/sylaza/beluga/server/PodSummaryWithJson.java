package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.pods.PodSummary;

import javax.annotation.concurrent.Immutable;

/**
 * A PodSummary together with the JSON it was read from. The JSON may be null when the pod summary was
 * built in memory.
 */
@Immutable
public class PodSummaryWithJson implements Parcelable, ItemWithJson<PodSummary> {

    @SuppressWarnings("PublicField")
    public static final Parcelable.Creator<PodSummaryWithJson> CREATOR = new Creator<PodSummaryWithJson>() {
        @Override
        public PodSummaryWithJson createFromParcel(Parcel in) {
            return new PodSummaryWithJson(in);
        }

        @Override
        public PodSummaryWithJson[] newArray(int size) {
            return new PodSummaryWithJson[size];
        }
    };
    private final PodSummary podSummary;
    private final String json;

    public PodSummaryWithJson(PodSummary podSummary, String json) {
        this.podSummary = podSummary;
        this.json = json;
    }

    private PodSummaryWithJson(Parcel parcel) {
        // Same order as writeToParcel: the PodSummary, then the JSON.
        this.podSummary = parcel.readParcelable(PodSummary.class.getClassLoader());
        this.json = parcel.readString();
    }

    public PodSummary getPodSummary() {
        return podSummary;
    }

    /**
     * Returns the same PodSummary as getPodSummary; this form satisfies ItemWithJson.
     */
    @Override
    public PodSummary getItem() {
        return podSummary;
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
        parcel.writeParcelable(podSummary, flags);
        parcel.writeString(json);
    }
}
