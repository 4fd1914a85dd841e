/*
 * Immutable parameters for creating or changing a pod, built from a builder or restored from a
 * Parcel. A null scalar field means the value was not given, and the has methods report this. The
 * two collections fall back to empty when the builder gives null, and their has methods mean
 * non-empty. writeToParcel and the Parcel constructor must keep the same field order and formats.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.sylaza.beluga.contacts.Contact;
import com.sylaza.beluga.contacts.PickedContactWithIdentifiers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

public class CreateOrModifyPodParams implements Parcelable {
    /**
     * Lets Android rebuild instances from a Parcel, for example when this object travels inside a
     * Bundle across the binder.
     */
    public static final Parcelable.Creator<CreateOrModifyPodParams> CREATOR = new Parcelable.Creator<CreateOrModifyPodParams>() {
      public CreateOrModifyPodParams createFromParcel(Parcel src) {
        return new CreateOrModifyPodParams(src);
      }

      public CreateOrModifyPodParams[] newArray(int size) {
        return new CreateOrModifyPodParams[size];
      }
    };

    private final String title;

    private final String when;

    private final String where;

    private final String address;

    private final String timeZone;

    private final Double latitude;

    private final Double longitude;

    private final ImmutableList<PickedContactWithIdentifiers> invitees;

    private final ImmutableSet<String> userIdsToRemove;

    /**
     * Copies the builder's collections into immutable ones, so later changes to the builder's
     * collections do not reach this object.
     */
    CreateOrModifyPodParams(CreateOrModifyPodParamsBuilder builder) {
        super();
        this.title = builder.getTitle();
        this.when = builder.getWhen();
        this.where = builder.getWhere();
        this.address = builder.getAddress();
        this.timeZone = builder.getTimeZone();
        this.latitude = builder.getLatitude();
        this.longitude = builder.getLongitude();

        if (null != builder.getInvitees()) {
        	this.invitees = ImmutableList.copyOf(builder.getInvitees());
        } else {
        	this.invitees = ImmutableList.of();
        }

        if (null != builder.getUserIdsToRemove()) {
        	this.userIdsToRemove = ImmutableSet.copyOf(builder.getUserIdsToRemove());
        } else {
        	this.userIdsToRemove = ImmutableSet.of();
        }
    }

    /**
     * Mirrors writeToParcel field by field. Each coordinate begins with an int flag, and only a
     * non-zero flag means a double follows. Example: a null latitude reads as flag 0 with no
     * double, so the next int read is longitude's flag.
     */
    private CreateOrModifyPodParams(Parcel src) {
      title = src.readString();
      when = src.readString();
      where = src.readString();
      address = src.readString();
      timeZone = src.readString();
      latitude = (src.readInt() != 0) ? src.readDouble() : null;
      longitude = (src.readInt() != 0) ? src.readDouble() : null;
      invitees = ImmutableList.copyOf(
            src.readArrayList(Contact.class.getClassLoader()));
      userIdsToRemove = ImmutableSet.copyOf(
              src.readArrayList(Contact.class.getClassLoader()));
    }

    public String getTitle() {
        return this.title;
    }

    public boolean hasTitle() {
        return null != this.title;
    }

    public String getWhen() {
    	return this.when;
    }

    public boolean hasWhen() {
    	return null != this.when;
    }

    public String getWhere() {
    	return this.where;
    }

    public boolean hasWhere() {
    	return null != this.where;
    }

    public String getAddress() {
    	return this.address;
    }

    public boolean hasAddress() {
    	return null != this.address;
    }

    public String getTimeZone() {
    	return this.timeZone;
    }

    public boolean hasTimeZone() {
    	return null != this.timeZone;
    }

    public Double getLatitude() {
    	return this.latitude;
    }

    public boolean hasLatitude() {
    	return null != this.latitude;
    }

    public Double getLongitude() {
    	return this.longitude;
    }

    public boolean hasLongitude() {
    	return null != this.longitude;
    }

    public ImmutableList<PickedContactWithIdentifiers> getInvitees() {
    	return this.invitees;
    }

    /**
     * An empty invitee list and one the builder never set look the same here.
     */
    public boolean hasInvitees() {
    	return this.invitees.size() > 0;
    }

    public ImmutableSet<String> getUserIdsToRemove() {
        return this.userIdsToRemove;
    }

    public boolean hasUserIdsToRemove() {
        return this.userIdsToRemove.size() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nullable Doubles cannot go through writeDouble directly. Each is written as a flag, 1 or 0,
     * followed by the value only when present. The set is copied to a list because writeList takes
     * a List.
     */
    @Override
    public void writeToParcel(Parcel dst, int flags) {
      dst.writeString(title);
      dst.writeString(when);
      dst.writeString(where);
      dst.writeString(address);
      dst.writeString(timeZone);

      if (latitude != null) {
        dst.writeInt(1);
        dst.writeDouble(latitude);
      } else {
        dst.writeInt(0);
      }

      if (longitude != null) {
        dst.writeInt(1);
        dst.writeDouble(longitude);
      } else {
        dst.writeInt(0);
      }

      dst.writeList(invitees);
      dst.writeList(Lists.newArrayList(userIdsToRemove));
    }
}
