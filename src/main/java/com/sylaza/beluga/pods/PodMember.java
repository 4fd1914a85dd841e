/*
 * Holds one user's membership data in one pod: update count, last read index, flags for deleted,
 * alerts disabled and invite, the user id it became, and an optional location. Instances come from
 * a PodMemberBuilder, which supplies every field, or from a Parcel, and expose no setters.
 */
package com.sylaza.beluga.pods;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

/**
 * POJO for a Pod Member, which includes the user ID and associated summary data
 * for that member in the specified podId.
 *
 * <p>Pod Members are a value object, so Builder is used to construct.
 *
 * @see com.sylaza.beluga.pods.PodMemberDeserializer
 * @see com.sylaza.beluga.pods.PodMemberBuilder
 *
 */
@Immutable
public class PodMember implements Parcelable {
    private final String userId;
    private final String podId;
    private final int numUpdates;
    private final int lastReadIndex;
    private final boolean deleted;
    private final boolean alertsDisabled;
    private final boolean isInvite;
    private final String becameUserId;
    private final BLocation location;

    /**
     * Copies each builder value as it stands at this moment, so later set calls on the builder do
     * not change this instance.
     */
    PodMember(PodMemberBuilder builder) {
        userId = builder.getUserId();
        podId = builder.getPodId();
        numUpdates = builder.getNumUpdates();
        lastReadIndex = builder.getLastReadIndex();
        deleted = builder.getDeleted();
        alertsDisabled = builder.getAlertsDisabled();
        isInvite = builder.getIsInvite();
        becameUserId = builder.getBecameUserId();
        location = builder.getLocation();
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; reordering either side
     * assigns values to the wrong fields.
     */
    private PodMember(Parcel in) {
        userId = in.readString();
        podId = in.readString();
        numUpdates = in.readInt();
        lastReadIndex = in.readInt();
        // Booleans travel as ints, 1 for true and 0 for false, and any nonzero value reads back as
        // true.
        deleted = in.readInt() != 0;
        alertsDisabled = in.readInt() != 0;
        isInvite = in.readInt() != 0;
        becameUserId = in.readString();
        // Uses BLocation's class loader to recreate the nested Parcelable; a null location written
        // by writeParcelable reads back as null.
        location = in.readParcelable(BLocation.class.getClassLoader());
    }

    public String getUserId() {
        return userId;
    }

    public String getPodId() {
        return podId;
    }

    public int getNumUpdates() {
        return numUpdates;
    }

    public int getLastReadIndex() {
        return lastReadIndex;
    }

    public boolean getDeleted() {
        return deleted;
    }

    public boolean getAlertsDisabled() {
        return alertsDisabled;
    }

    public boolean getIsInvite() {
        return isInvite;
    }

    public String getBecameUserId() {
        return becameUserId;
    }

    /**
     * False when no location was set on the builder, for example when the member JSON lacked
     * coordinates.
     */
    public boolean hasLocation() {
        return location != null;
    }

    public BLocation getLocation() {
        return location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(userId);
        parcel.writeString(podId);
        parcel.writeInt(numUpdates);
        parcel.writeInt(lastReadIndex);
        parcel.writeInt(deleted ? 1 : 0);
        parcel.writeInt(alertsDisabled ? 1 : 0);
        parcel.writeInt(isInvite ? 1 : 0);
        parcel.writeString(becameUserId);
        parcel.writeParcelable(location, flags);
    }

    public static final Parcelable.Creator<PodMember> CREATOR = new Parcelable.Creator<PodMember>() {
        public PodMember createFromParcel(Parcel in) {
            return new PodMember(in);
        }

        public PodMember[] newArray(int size) {
            return new PodMember[size];
        }
    };
}
