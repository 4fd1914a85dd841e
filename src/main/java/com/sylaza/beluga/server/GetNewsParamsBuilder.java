/*
 * Gathers news-fetch settings with setters that return this for chaining. build hands the builder
 * to the GetNewsParams constructor, which reads the current values through the getters. Each build
 * makes a new object, so setMaxItems(20).build() followed by setMaxItems(50).build() gives two
 * params with caps of 20 and 50.
 */
package com.sylaza.beluga.server;

/**
 * Builder for GetNewsParams.
 */
public class GetNewsParamsBuilder {
    /**
     * Defaults are a server check, no item limit (-1) and a since of -1 (a full fetch).
     */
    private DataFreshnessParam dataFreshness = DataFreshnessParam.CHECK_SERVER_FOR_NEW_DATA;
    private int maxItems = -1;
    private long sinceParam = -1L;

    public GetNewsParamsBuilder() {
    }

    public DataFreshnessParam getDataFreshness() {
        return dataFreshness;
    }

    public GetNewsParamsBuilder setDataFreshness(DataFreshnessParam dataFreshness) {
        this.dataFreshness = dataFreshness;
        return this;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public GetNewsParamsBuilder setMaxItems(int maxItems) {
        this.maxItems = maxItems;
        return this;
    }

    public long getSinceParam() {
        return sinceParam;
    }

    public GetNewsParamsBuilder setSinceParam(long sinceParam) {
        this.sinceParam = sinceParam;
        return this;
    }

    public GetNewsParams build() {
        return new GetNewsParams(this);
    }
}
