/*
 * Collects a pod id and an update timestamp through chained setters that each return this builder,
 * then passes itself to the ShareImageParams constructor in build().
 */
package com.sylaza.beluga.server;

public class ShareImageParamsBuilder {
    private String podId;
    /**
     * Stays 0 when setUpdateTimestamp is never called before build().
     */
    private long updateTimestamp;

    public String getPodId() {
        return podId;
    }

    public ShareImageParamsBuilder setPodId(String podId) {
        this.podId = podId;
        return this;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public ShareImageParamsBuilder setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
        return this;
    }

    public ShareImageParams build() {
        return new ShareImageParams(this);
    }
}
