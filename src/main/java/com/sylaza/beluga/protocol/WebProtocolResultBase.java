package com.sylaza.beluga.protocol;

/** Base class for Web server method results. */
class WebProtocolResultBase {
    /**
     * Stored in microseconds, not milliseconds: 1,500 ms since the epoch is kept as 1,500,000.
     */
    private final long serverTimeMicroseconds;

    WebProtocolResultBase(long serverTimeMicroseconds) {
        this.serverTimeMicroseconds = serverTimeMicroseconds;
    }

    /**
     * @return timestamp of when the server served this request, expressed in microseconds since
     *     the unix epoch.
     */
    public long getServerTimeMicroseconds() {
        return serverTimeMicroseconds;
    }
}
