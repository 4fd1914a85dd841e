package com.sylaza.beluga.database;

/**
 * Keys of the properties table. Each CLIENT/SERVER pair stores the time of the last fetch in
 * microseconds, and readers use -1 when a key was never written.
 */
public class DbProperties {
    /** simple flag for whether the pods table is out of date */
    public static final String IS_PODS_TABLE_OUT_OF_DATE = "/sync/pods_table_out_of_date";
    
    /** The last time a connection to the server was made, measured in this device's
     * timebase, rather than the server's timebase */
    public static final String LAST_GET_PODS_CLIENT_TIME_MICROSECONDS =
            "/sync/last_get_pods_client_time_microseconds";
    /**
     * Same moment as the client key above, measured in the server's timebase.
     */
    public static final String LAST_GET_PODS_SERVER_TIME_MICROSECONDS =
            "/sync/last_get_pods_server_time_microseconds";
    
    public static final String LAST_GET_CONTACTS_CLIENT_TIME_MICROSECONDS =
        "/sync/last_get_contacts_client_time_microseconds";    
    public static final String LAST_GET_CONTACTS_SERVER_TIME_MICROSECONDS =
        "/sync/last_get_contacts_server_time_microseconds";
    public static final String LAST_SET_CONTACTS_CLIENT_TIME_MICROSECONDS =
        "/sync/last_set_contacts_client_time_microseconds";
    public static final String LAST_SET_CONTACTS_SERVER_TIME_MICROSECONDS =
        "/sync/last_set_contacts_server_time_microseconds";  
    public static final String LAST_GET_NEWS_CLIENT_TIME_MICROSECONDS =
            "/sync/last_get_news_client_time_microseconds";
    public static final String LAST_GET_NEWS_SERVER_TIME_MICROSECONDS =
            "/sync/last_get_news_server_time_microseconds";
}
