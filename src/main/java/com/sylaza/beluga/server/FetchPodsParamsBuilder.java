/*
 * Collects the three fetch-pods settings through setters that each return this, so calls can be
 * chained. build passes the builder itself to the FetchPodsParams constructor, which reads the
 * current values through the getters and copies them into final fields, so later setter calls
 * leave params that were already built unchanged.
 */
package com.sylaza.beluga.server;

/**
 * Builder for FetchPodsParams.
 */
public class FetchPodsParamsBuilder {
    /**
     * Defaults are a server check, no filter string and a since of -1 (a full fetch).
     */
    private DataFreshnessParam dataFreshness = DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA;
    /**
     * Stays null unless setFilterString is called; a null value is passed through and parcels as a
     * null string.
     */
    private String filterString;
    private long sinceParam = -1L;

    public FetchPodsParamsBuilder() {
    }

    public DataFreshnessParam getDataFreshness() {
        return dataFreshness;
    }

    public FetchPodsParamsBuilder setDataFreshness(DataFreshnessParam dataFreshness) {
        this.dataFreshness = dataFreshness;
        return this;
    }

    public String getFilterString() {
        return filterString;
    }

    public FetchPodsParamsBuilder setFilterString(String filterString) {
        this.filterString = filterString;
        return this;
    }

    public long getSinceParam() {
        return sinceParam;
    }

    public FetchPodsParamsBuilder setSinceParam(long sinceParam) {
        this.sinceParam = sinceParam;
        return this;
    }

    /**
     * Each call makes a new params object from the current values.
     */
    public FetchPodsParams build() {
        return new FetchPodsParams(this);
    }
}
