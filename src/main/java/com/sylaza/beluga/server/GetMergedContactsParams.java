/*
 * Carries the settings for one merged-contacts read: which phone and Beluga contacts to include, a
 * cap on phone contacts, a text filter and a phone-number filter, whether to cluster and which
 * clusters to keep, and whether to tolerate a failing source. Values come from
 * GetMergedContactsParamsBuilder through the package-private constructor and cross processes
 * through writeToParcel and CREATOR. equals and hashCode compare values field by field, so two
 * params built or unparcelled with the same values are equal.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;

import javax.annotation.concurrent.Immutable;

/**
 * Params for reading the phone contacts and the Beluga contacts merged into one list, optionally
 * clustered by person. Used as a map key by the contacts cache, so equals and hashCode cover every
 * field.
 */
@Immutable
public class GetMergedContactsParams implements Parcelable {
    /**
     * Values for clusterFilter. The builder defaults to CLUSTER_FILTER_ALL.
     */
    public static final int CLUSTER_FILTER_ALL = 0;
    /**
     * These are plain ints rather than an enum, so clusterFilter is parcelled and compared as an
     * int, and no range check is made on it here.
     */
    public static final int CLUSTER_FILTER_BELUGA_ONLY = 1;
    public static final int CLUSTER_FILTER_BELUGA_PLUS_FAVORITES = 2;

    private final int phoneFilter;
    private final int belugaFilter;
    private final int maxPhoneContactsToReturn;
    private final String filterString;
    private final String phoneNumberFilterString;
    private final boolean clusteringEnabled;
    private final boolean bestEffort;
    private final int clusterFilter;

    public static GetMergedContactsParamsBuilder newBuilder() {
        return new GetMergedContactsParamsBuilder();
    }

    /**
     * Copies each builder value into a final field, so changing the builder afterwards cannot
     * change this object's hash while it sits in a map.
     */
    GetMergedContactsParams(GetMergedContactsParamsBuilder builder) {
        this.phoneFilter = builder.getPhoneFilter();
        this.belugaFilter = builder.getBelugaFilter();
        this.maxPhoneContactsToReturn = builder.getMaxPhoneContactsToReturn();
        this.filterString = builder.getFilterString();
        this.phoneNumberFilterString = builder.getPhoneNumberFilterString();
        this.clusteringEnabled = builder.getClusteringEnabled();
        this.bestEffort = builder.getBestEffort();
        this.clusterFilter = builder.getClusterFilter();
    }

    /**
     * Field order must match writeToParcel.
     */
    private GetMergedContactsParams(Parcel parcel) {
        phoneFilter = parcel.readInt();
        belugaFilter = parcel.readInt();
        maxPhoneContactsToReturn = parcel.readInt();
        // readString gives back null when null was written, so an absent filter round-trips as
        // null and still compares equal.
        filterString = parcel.readString();
        phoneNumberFilterString = parcel.readString();
        // Booleans travel as ints, 1 for true and 0 for false, and any nonzero int reads back as
        // true.
        clusteringEnabled = parcel.readInt() != 0;
        bestEffort = parcel.readInt() != 0;
        clusterFilter = parcel.readInt();
    }

    /**
     * A GetPhoneContactsParams filter value.
     */
    public int getPhoneFilter() {
        return phoneFilter;
    }

    /**
     * A GetAllBelugaContactsParams filter value.
     */
    public int getBelugaFilter() {
        return belugaFilter;
    }

    public int getMaxPhoneContactsToReturn() {
        return maxPhoneContactsToReturn;
    }

    public String getFilterString() {
        return filterString;
    }

    public String getPhoneNumberFilterString() {
        return phoneNumberFilterString;
    }

    public boolean getClusteringEnabled() {
        return clusteringEnabled;
    }

    /**
     * When true, a contacts source that fails or times out is left out instead of failing the
     * whole operation.
     */
    public boolean getBestEffort() {
        return bestEffort;
    }

    public int getClusterFilter() {
        return clusterFilter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof is false for null, so equals(null) returns false without a separate null
        // check.
        if (!(o instanceof GetMergedContactsParams)) {
            return false;
        }
        GetMergedContactsParams other = (GetMergedContactsParams) o;
        // Ints and booleans compare with ==, the two strings with Objects.equal, which treats two
        // nulls as equal and never calls equals on a null.
        return phoneFilter == other.phoneFilter
                && belugaFilter == other.belugaFilter
                && maxPhoneContactsToReturn == other.maxPhoneContactsToReturn
                && Objects.equal(filterString, other.filterString)
                && Objects.equal(phoneNumberFilterString, other.phoneNumberFilterString)
                && clusteringEnabled == other.clusteringEnabled
                && bestEffort == other.bestEffort
                && clusterFilter == other.clusterFilter;
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that equals compares, so equal params always hash alike;
        // the values are boxed into an array, and a null string contributes 0.
        return Objects.hashCode(phoneFilter, belugaFilter, maxPhoneContactsToReturn, filterString,
                phoneNumberFilterString, clusteringEnabled, bestEffort, clusterFilter);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Writes the eight values in the order the Parcel constructor reads them; a new field must
        // take the same position in both, and must also be added to equals and hashCode.
        parcel.writeInt(phoneFilter);
        parcel.writeInt(belugaFilter);
        parcel.writeInt(maxPhoneContactsToReturn);
        parcel.writeString(filterString);
        parcel.writeString(phoneNumberFilterString);
        parcel.writeInt(clusteringEnabled ? 1 : 0);
        parcel.writeInt(bestEffort ? 1 : 0);
        parcel.writeInt(clusterFilter);
    }

    /**
     * Android finds this field by name when unparcelling, so it has to stay public, static and
     * named CREATOR.
     */
    public static final Parcelable.Creator<GetMergedContactsParams> CREATOR = new Parcelable.Creator<GetMergedContactsParams>() {
        @Override
        public GetMergedContactsParams createFromParcel(Parcel parcel) {
            return new GetMergedContactsParams(parcel);
        }

        @Override
        public GetMergedContactsParams[] newArray(int size) {
            return new GetMergedContactsParams[size];
        }
    };
}
