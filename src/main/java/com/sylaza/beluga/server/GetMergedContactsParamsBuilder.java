/*
 * Collects the settings for a merged contacts read in mutable fields, and each setter returns the
 * builder so that calls can be chained. build() passes the builder to the package-private
 * GetMergedContactsParams constructor, which copies the current values through the getters. A
 * field that is never set keeps its initial value. For example, newBuilder().build() gives phone
 * and Beluga filters of "all", a limit of -1, null strings, both flags false and
 * CLUSTER_FILTER_ALL.
 */
package com.sylaza.beluga.server;

/**
 * Builder for GetMergedContactsParams.
 */
public class GetMergedContactsParamsBuilder {
    /**
     * Defaults are all phone contacts, all Beluga contacts, no limit (-1), no filter strings, no
     * clustering, not best effort, and every cluster kept.
     */
    private int phoneFilter = GetPhoneContactsParams.PHONE_CONTACTS_FILTER_ALL;
    private int belugaFilter = GetAllBelugaContactsParams.ALL_CONTACTS;
    /**
     * setMaxPhoneContactsToReturn stores any int without a range check, including negatives other
     * than -1.
     */
    private int maxPhoneContactsToReturn = -1;
    /**
     * Both filter strings stay null until they are set, and that null is carried into the params,
     * whose equals compares them with the null-safe Objects.equal.
     */
    private String filterString;
    private String phoneNumberFilterString;
    /**
     * Java's false default makes clustering and best effort off unless they are set.
     */
    private boolean clusteringEnabled;
    private boolean bestEffort;
    private int clusterFilter = GetMergedContactsParams.CLUSTER_FILTER_ALL;

    public GetMergedContactsParamsBuilder() {
    }

    public int getPhoneFilter() {
        return phoneFilter;
    }

    /**
     * Stores the value as given, with no check against the PHONE_CONTACTS_FILTER constants.
     */
    public GetMergedContactsParamsBuilder setPhoneFilter(int phoneFilter) {
        this.phoneFilter = phoneFilter;
        return this;
    }

    public int getBelugaFilter() {
        return belugaFilter;
    }

    /**
     * Accepts any int; only ALL_CONTACTS, BELUGA_CONTACTS and BELUGA_USERS_IN_OTHER_PODS have
     * named meanings.
     */
    public GetMergedContactsParamsBuilder setBelugaFilter(int belugaFilter) {
        this.belugaFilter = belugaFilter;
        return this;
    }

    public int getMaxPhoneContactsToReturn() {
        return maxPhoneContactsToReturn;
    }

    public GetMergedContactsParamsBuilder setMaxPhoneContactsToReturn(int maxPhoneContactsToReturn) {
        this.maxPhoneContactsToReturn = maxPhoneContactsToReturn;
        return this;
    }

    public String getFilterString() {
        return filterString;
    }

    public GetMergedContactsParamsBuilder setFilterString(String filterString) {
        this.filterString = filterString;
        return this;
    }

    public String getPhoneNumberFilterString() {
        return phoneNumberFilterString;
    }

    public GetMergedContactsParamsBuilder setPhoneNumberFilterString(String phoneNumberFilterString) {
        this.phoneNumberFilterString = phoneNumberFilterString;
        return this;
    }

    public boolean getClusteringEnabled() {
        return clusteringEnabled;
    }

    public GetMergedContactsParamsBuilder setClusteringEnabled(boolean clusteringEnabled) {
        this.clusteringEnabled = clusteringEnabled;
        return this;
    }

    public boolean getBestEffort() {
        return bestEffort;
    }

    public GetMergedContactsParamsBuilder setBestEffort(boolean bestEffort) {
        this.bestEffort = bestEffort;
        return this;
    }

    public int getClusterFilter() {
        return clusterFilter;
    }

    /**
     * Accepts any int, not only the three CLUSTER_FILTER constants.
     */
    public GetMergedContactsParamsBuilder setClusterFilter(int clusterFilter) {
        this.clusterFilter = clusterFilter;
        return this;
    }

    /**
     * Each call yields a new instance, and the builder stays usable afterwards.
     */
    public GetMergedContactsParams build() {
        // The params constructor reads this builder through its getters. A new field therefore
        // needs a getter here, and also a line in that constructor, in equals, in hashCode and in
        // both parcel methods.
        return new GetMergedContactsParams(this);
    }
}
