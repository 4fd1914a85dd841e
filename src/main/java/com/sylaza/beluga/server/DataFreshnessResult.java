package com.sylaza.beluga.server;

/**
 * Where the data in a result came from, and how fresh it is.
 */
public enum DataFreshnessResult {
    /**
     * No data was found.
     */
    NO_DATA,
    /**
     * From a cache, possibly out of date.
     */
    FROM_CACHE_STALE,
    /**
     * From a cache that is known to be up to date.
     */
    FROM_CACHE_UP_TO_DATE,
    /**
     * Fresh from the server.
     */
    FROM_SERVER
}
