package com.sylaza.beluga.debug;

import android.util.Log;

/**
 * Static logging helpers for the beluga app, shaped like android.util.Log. Once the
 * application has handed over its BelugaLog, messages go through it (and so also to its log file
 * when that is enabled); until then they go to android.util.Log only.
 */
public class BLog {
    private static volatile BelugaLog belugaLog;

    public static void setBelugaLog(BelugaLog log) {
        belugaLog = log;
    }

    public static int v(String tag, String msg) {
        BelugaLog log = belugaLog;
        return log != null ? log.v(tag, msg) : Log.v(tag, msg);
    }

    public static int d(String tag, String msg) {
        BelugaLog log = belugaLog;
        return log != null ? log.d(tag, msg) : Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        BelugaLog log = belugaLog;
        return log != null ? log.i(tag, msg) : Log.i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        BelugaLog log = belugaLog;
        return log != null ? log.i(tag, msg, tr) : Log.i(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        BelugaLog log = belugaLog;
        return log != null ? log.w(tag, msg) : Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        BelugaLog log = belugaLog;
        return log != null ? log.w(tag, msg, tr) : Log.w(tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        BelugaLog log = belugaLog;
        return log != null ? log.e(tag, msg) : Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        BelugaLog log = belugaLog;
        return log != null ? log.e(tag, msg, tr) : Log.e(tag, msg, tr);
    }

    public static boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }
}
