/*
 * Formats a millisecond timestamp as a short age relative to the current clock, and switches to a
 * month-and-day date once it is a day or more old.
 */
package com.sylaza.beluga.pods;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Utility class for formatting pod timestamps.
 */
 @ThreadSafe
public class PodDateUtil {

    /**
     * Shared by every caller; SimpleDateFormat is not thread-safe, so each use is serialized by
     * the lock below.
     */
    private static SimpleDateFormat timeAgoFormat = new SimpleDateFormat("MMM d");

    /**
     * Return a short string describing how long ago the given
     * timestamp (in milliseconds) was.
     */
    public static String getTimeAgoString(long d) {
        long now = System.currentTimeMillis();

        // Seconds are truncated by integer division: 150 s gives "2 min", 7500 s gives "2 hr 5
        // min", and a future time gives a negative count and "just now".
        long secondsAgo = (now - d) / 1000;

        if (secondsAgo < 10) {
            return "just now";
        } else if (secondsAgo < 60) {
            return "" + secondsAgo + " sec";
        } else if (secondsAgo < 120) {
            return "1 min";
        } else if (secondsAgo < (60 * 60)) {
            return "" + (secondsAgo / 60) + " min";
        } else if (secondsAgo < (60 * 60 * 3)) {
            final long minutes = (secondsAgo / 60) % 60;
            return "" + (secondsAgo / (60 * 60)) + " hr " + minutes + " min";
        } else if (secondsAgo < (60 * 60 * 24)) {
            return "" + (secondsAgo / (60 * 60)) + " hr";
        } else {
            synchronized (timeAgoFormat) {
                return timeAgoFormat.format(new Date(d));
            }
        }
    }
}
