/*
 * Holds one int filter that chooses which Beluga contacts to read, and carries it across processes
 * as a Parcel. writeToParcel writes that int, and the private Parcel constructor, reached through
 * CREATOR, reads it back.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

/**
 * Which Beluga contacts to read from the local database: the user's contacts, the users met in
 * the user's pods, or both.
 */
@Immutable
public class GetAllBelugaContactsParams implements Parcelable {
    /**
     * Values for filter.
     */
    public static final int ALL_CONTACTS = 0;
    public static final int BELUGA_CONTACTS = 1;
    public static final int BELUGA_USERS_IN_OTHER_PODS = 2;

    /**
     * The public constructor stores any int without a check, and only 0, 1 and 2 have named
     * meanings.
     */
    private final int filter;

    public GetAllBelugaContactsParams(int filter) {
        this.filter = filter;
    }

    private GetAllBelugaContactsParams(Parcel parcel) {
        // Reads exactly the single int that writeToParcel writes, so a new field must be added to
        // both methods at the same position.
        filter = parcel.readInt();
    }

    public int getFilter() {
        return filter;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(filter);
    }

    public static final Parcelable.Creator<GetAllBelugaContactsParams> CREATOR = new Parcelable.Creator<GetAllBelugaContactsParams>() {
        @Override
        public GetAllBelugaContactsParams createFromParcel(Parcel parcel) {
            return new GetAllBelugaContactsParams(parcel);
        }

        @Override
        public GetAllBelugaContactsParams[] newArray(int size) {
            return new GetAllBelugaContactsParams[size];
        }
    };
}
