package com.sylaza.beluga.server;

/**
 * How fresh the data asked for must be.
 */
public enum DataFreshnessParam {
    /**
     * Any cached data will do, however old.
     */
    STALE_DATA_OKAY,
    /**
     * Cached data will do if it is known to be up to date; otherwise ask the server.
     */
    PREFER_CACHE_IF_UP_TO_DATE,
    /**
     * Always ask the server.
     */
    CHECK_SERVER_FOR_NEW_DATA
}
