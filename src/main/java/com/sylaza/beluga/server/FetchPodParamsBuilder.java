/*
 * Collects the settings for fetching a pod through chained setters, optionally seeded from an
 * existing FetchPodParams by setFrom. build then hands the builder itself to the FetchPodParams
 * constructor, which takes the values from its getters.
 */
package com.sylaza.beluga.server;

/**
 * Builder for FetchPodParams.
 */
public class FetchPodParamsBuilder {
    /**
     * Defaults are no pod id, a server check, 20 updates, and no last-read index (-1, not sent).
     */
    private String podId;
    private DataFreshnessParam dataFreshness = DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA;
    private int numToFetch = 20;
    /**
     * Starts false (the Java default) and is set apart from the index; setFrom copies both.
     */
    private boolean updateLastRead;
    private int updateLastReadIndex = -1;

    public FetchPodParamsBuilder() {
    }

    /**
     * Overwrites every field with the values from an existing params object, so it can be copied
     * and adjusted before build().
     */
    public FetchPodParamsBuilder setFrom(FetchPodParams params) {
        // Replaces all five fields, so values set before this call are lost. For example,
        // setNumToFetch(50).setFrom(p) ends with p's count, not 50. Call it first and adjust
        // afterwards.
        podId = params.getPodId();
        dataFreshness = params.getDataFreshness();
        numToFetch = params.getNumToFetch();
        updateLastRead = params.getUpdateLastRead();
        updateLastReadIndex = params.getUpdateLastReadIndex();
        return this;
    }

    public String getPodId() {
        return podId;
    }

    public FetchPodParamsBuilder setPodId(String podId) {
        this.podId = podId;
        return this;
    }

    public DataFreshnessParam getDataFreshness() {
        return dataFreshness;
    }

    public FetchPodParamsBuilder setDataFreshness(DataFreshnessParam dataFreshness) {
        this.dataFreshness = dataFreshness;
        return this;
    }

    public int getNumToFetch() {
        return numToFetch;
    }

    /**
     * Stored as given, with no range check, so 0 or a negative count passes through to the params.
     */
    public FetchPodParamsBuilder setNumToFetch(int numToFetch) {
        this.numToFetch = numToFetch;
        return this;
    }

    public boolean getUpdateLastRead() {
        return updateLastRead;
    }

    public FetchPodParamsBuilder setUpdateLastRead(boolean updateLastRead) {
        this.updateLastRead = updateLastRead;
        return this;
    }

    public int getUpdateLastReadIndex() {
        return updateLastReadIndex;
    }

    public FetchPodParamsBuilder setUpdateLastReadIndex(int updateLastReadIndex) {
        this.updateLastReadIndex = updateLastReadIndex;
        return this;
    }

    public FetchPodParams build() {
        // Each call makes a new FetchPodParams from the builder's current fields.
        return new FetchPodParams(this);
    }
}
