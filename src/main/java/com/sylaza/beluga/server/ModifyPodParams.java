/*
 * Describes a change to one pod: the pod's id plus a CreateOrModifyPodParams that holds the
 * optional fields to change. Instances come from ModifyPodParamsBuilder, whose build() passes the
 * builder to this class. Each getter and has-method forwards to the nested params, so the
 * has-methods tell a field that was left alone from one that is being set. Across a Parcel the pod
 * id is written first and the nested params second.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

public class ModifyPodParams implements Parcelable {
    private final String podId;
    private final CreateOrModifyPodParams createOrModifyPodParams;

    /**
     * A null pod id throws NullPointerException with the given message before any field is set, so
     * every object built this way names a pod. The nested params are taken from the builder at
     * this moment.
     */
    ModifyPodParams(ModifyPodParamsBuilder builder) {
        Preconditions.checkNotNull(builder.getPodId(), "podid must be specified");
        this.podId = builder.getPodId();
        createOrModifyPodParams = builder.getCreateOrModifyPodParams();
    }

    /**
     * Reads in the write order: the id string first, then the nested params through their own
     * Parcelable support.
     */
    private ModifyPodParams(Parcel parcel) {
        podId = parcel.readString();
        createOrModifyPodParams = parcel.readParcelable(CreateOrModifyPodParams.class.getClassLoader());
    }

    public String getPodId() {
        return podId;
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

    /**
     * The invitee list and the removal set come back as Guava immutable collections, so they
     * cannot be modified through these getters.
     */
    public ImmutableList<PickedContactWithIdentifiers> getInvitees() {
        return createOrModifyPodParams.getInvitees();
    }

    public boolean hasInvitees() {
        return createOrModifyPodParams.hasInvitees();
    }

    public ImmutableSet<String> getUserIdsToRemove() {
        return createOrModifyPodParams.getUserIdsToRemove();
    }

    public boolean hasUserIdsToRemove() {
        return createOrModifyPodParams.hasUserIdsToRemove();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(podId);
        parcel.writeParcelable(createOrModifyPodParams, flags);
    }

    public static final Parcelable.Creator<ModifyPodParams> CREATOR = new Parcelable.Creator<ModifyPodParams>() {
        @Override
        public ModifyPodParams createFromParcel(Parcel parcel) {
            return new ModifyPodParams(parcel);
        }

        @Override
        public ModifyPodParams[] newArray(int size) {
            return new ModifyPodParams[size];
        }
    };
}
