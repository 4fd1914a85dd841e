/*
 * Holds the settings for reading phone contacts: a filter mode, a result cap and two filter
 * strings. Values are collected in GetPhoneContactsParamsBuilder and copied once into this object
 * by build(). The object can be sent through a Parcel, where writeToParcel and the Parcel
 * constructor handle the four fields in one fixed order.
 */
package com.sylaza.beluga.server;

import android.os.Parcel;
import android.os.Parcelable;

import javax.annotation.concurrent.Immutable;

/**
 * Filters for reading contacts from the phone.
 */
@Immutable
public class GetPhoneContactsParams implements Parcelable {
    /**
     * These are the filter mode values stored in filter, and ALL is also the builder's default.
     */
    public static int PHONE_CONTACTS_FILTER_ALL = 0;
    public static int PHONE_CONTACTS_FILTER_VISIBLE_GROUP = 1;

    private final int filter;
    private final int maxContactsToReturn;
    private final String filterString;
    private final String phoneNumberFilterString;

    public static GetPhoneContactsParamsBuilder newBuilder() {
        return new GetPhoneContactsParamsBuilder();
    }

    /**
     * Instances come from the builder, since this constructor is package-private. The fields are
     * read once here, so later setter calls on the same builder do not reach this object.
     */
    GetPhoneContactsParams(GetPhoneContactsParamsBuilder builder) {
        this.filter = builder.getFilter();
        this.maxContactsToReturn = builder.getMaxContactsToReturn();
        this.filterString = builder.getFilterString();
        this.phoneNumberFilterString = builder.getPhoneNumberFilterString();
    }

    /**
     * Reads the fields in the order writeToParcel wrote them: two ints, then two strings. Changing
     * one side without the other shifts every later value.
     */
    private GetPhoneContactsParams(Parcel parcel) {
        filter = parcel.readInt();
        maxContactsToReturn = parcel.readInt();
        filterString = parcel.readString();
        phoneNumberFilterString = parcel.readString();
    }

    public int getFilter() {
        return filter;
    }

    public int getMaxContactsToReturn() {
        return maxContactsToReturn;
    }

    public String getFilterString() {
        return filterString;
    }

    public String getPhoneNumberFilterString() {
        return phoneNumberFilterString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(filter);
        parcel.writeInt(maxContactsToReturn);
        parcel.writeString(filterString);
        parcel.writeString(phoneNumberFilterString);
    }

    public static final Parcelable.Creator<GetPhoneContactsParams> CREATOR = new Parcelable.Creator<GetPhoneContactsParams>() {
        @Override
        public GetPhoneContactsParams createFromParcel(Parcel parcel) {
            return new GetPhoneContactsParams(parcel);
        }

        @Override
        public GetPhoneContactsParams[] newArray(int size) {
            return new GetPhoneContactsParams[size];
        }
    };
}
