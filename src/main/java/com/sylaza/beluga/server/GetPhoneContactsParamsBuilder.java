/*
 * Mutable builder for GetPhoneContactsParams whose setters return this so calls can be chained.
 * build() copies the current values into a new params object, so one builder can produce several
 * objects.
 */
package com.sylaza.beluga.server;

/**
 * Builder for GetPhoneContactsParams.
 */
public class GetPhoneContactsParamsBuilder {
    /**
     * Unless changed, filter starts at the all-contacts mode and maxContactsToReturn starts at -1,
     * while both strings start null.
     */
    private int filter = GetPhoneContactsParams.PHONE_CONTACTS_FILTER_ALL;
    private int maxContactsToReturn = -1;
    private String filterString;
    private String phoneNumberFilterString;

    public GetPhoneContactsParamsBuilder() {
    }

    /**
     * Copies every field from an existing params object, so a caller can change a few values and
     * build a modified copy.
     */
    public GetPhoneContactsParamsBuilder setFrom(GetPhoneContactsParams params) {
        filter = params.getFilter();
        maxContactsToReturn = params.getMaxContactsToReturn();
        filterString = params.getFilterString();
        phoneNumberFilterString = params.getPhoneNumberFilterString();
        return this;
    }

    public int getFilter() {
        return filter;
    }

    public GetPhoneContactsParamsBuilder setFilter(int filter) {
        this.filter = filter;
        return this;
    }

    public int getMaxContactsToReturn() {
        return maxContactsToReturn;
    }

    public GetPhoneContactsParamsBuilder setMaxContactsToReturn(int maxContactsToReturn) {
        this.maxContactsToReturn = maxContactsToReturn;
        return this;
    }

    public String getFilterString() {
        return filterString;
    }

    public GetPhoneContactsParamsBuilder setFilterString(String filterString) {
        this.filterString = filterString;
        return this;
    }
    public String getPhoneNumberFilterString() {
        return phoneNumberFilterString;
    }

    public GetPhoneContactsParamsBuilder setPhoneNumberFilterString(String phoneNumberFilterString) {
        this.phoneNumberFilterString = phoneNumberFilterString;
        return this;
    }

    public GetPhoneContactsParams build() {
        return new GetPhoneContactsParams(this);
    }
}
