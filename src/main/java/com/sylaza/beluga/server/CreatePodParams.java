/*
 * Carries the fields for a new pod plus an optional first update, and moves them across a Parcel.
 * The constructor asks CreatePodParamsBuilder for a freshly built nested params object and takes
 * the builder's update. After that, each pod-field getter reads from the nested object, and only
 * the update is held directly. writeToParcel writes the nested params and then the update, and the
 * Parcel constructor reads them back in that same order when CREATOR rebuilds an instance.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.google.common.collect.ImmutableList;

/**
 * Params for creating a pod: the pod fields plus an optional first update. Every pod field getter
 * and has method forwards to the nested CreateOrModifyPodParams.
 */
public class CreatePodParams implements Parcelable {
    /**
     * All pod-field getters read from this object and never go back to the builder.
     */
    private final CreateOrModifyPodParams createOrModifyPodParams;
    /**
     * Null when no first update was set; hasOutgoingUpdate tests exactly this.
     */
    private final OutgoingUpdate outgoingUpdate;

    /**
     * Package-private, so instances come from CreatePodParamsBuilder.build(), which passes itself
     * in.
     */
    CreatePodParams(CreatePodParamsBuilder builder) {
        // The nested params are built from the builder at this point.
        createOrModifyPodParams = builder.getCreateOrModifyPodParams();
        // Taken as is, so a null update in the builder means no first update here.
        outgoingUpdate = builder.getOutgoingUpdate();
    }

    /**
     * Order must match writeToParcel: the nested params, then the update (possibly null).
     */
    private CreatePodParams(Parcel parcel) {
        // readParcelable needs a class loader that can find the concrete type; a null written by
        // writeParcelable reads back as null.
        createOrModifyPodParams = parcel.readParcelable(CreateOrModifyPodParams.class.getClassLoader());
        // Reads back as null when writeToParcel had no update to write.
        outgoingUpdate = parcel.readParcelable(OutgoingUpdate.class.getClassLoader());
    }

    public String getTitle() {
        return createOrModifyPodParams.getTitle();
    }

    public boolean hasTitle() {
        return createOrModifyPodParams.hasTitle();
    }

    public String getWhen() {
        return createOrModifyPodParams.getWhen();
    }

    public boolean hasWhen() {
        return createOrModifyPodParams.hasWhen();
    }

    public String getWhere() {
        return createOrModifyPodParams.getWhere();
    }

    public boolean hasWhere() {
        return createOrModifyPodParams.hasWhere();
    }

    public String getAddress() {
        return createOrModifyPodParams.getAddress();
    }

    public boolean hasAddress() {
        return createOrModifyPodParams.hasAddress();
    }

    public String getTimeZone() {
        return createOrModifyPodParams.getTimeZone();
    }

    public boolean hasTimeZone() {
        return createOrModifyPodParams.hasTimeZone();
    }

    public Double getLatitude() {
        return createOrModifyPodParams.getLatitude();
    }

    public boolean hasLatitude() {
        return createOrModifyPodParams.hasLatitude();
    }

    public Double getLongitude() {
        return createOrModifyPodParams.getLongitude();
    }

    public boolean hasLongitude() {
        return createOrModifyPodParams.hasLongitude();
    }

    public ImmutableList<PickedContactWithIdentifiers> getInvitees() {
        return createOrModifyPodParams.getInvitees();
    }

    public boolean hasInvitees() {
        return createOrModifyPodParams.hasInvitees();
    }

    public OutgoingUpdate getOutgoingUpdate() {
        return outgoingUpdate;
    }

    /**
     * Presence is judged by null here, while the pod fields' has methods defer to the nested
     * params.
     */
    public boolean hasOutgoingUpdate() {
        return outgoingUpdate != null;
    }

    @Override
    public int describeContents() {
        // Nothing written holds file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // writeParcelable records the class name before the data, so the reader needs no separate
        // type tag.
        parcel.writeParcelable(createOrModifyPodParams, flags);
        // writeParcelable accepts null and writes a marker, so a missing update survives the round
        // trip.
        parcel.writeParcelable(outgoingUpdate, flags);
    }

    /**
     * Android finds this static field by name when it rebuilds instances from a Parcel.
     */
    public static final Parcelable.Creator<CreatePodParams> CREATOR = new Parcelable.Creator<CreatePodParams>() {
        @Override
        public CreatePodParams createFromParcel(Parcel parcel) {
            return new CreatePodParams(parcel);
        }

        @Override
        public CreatePodParams[] newArray(int size) {
            return new CreatePodParams[size];
        }
    };
}
