/*
 * Mirrors every log call to Android's logcat and, while file logging is enabled, also appends
 * timestamped lines to a file under external storage. Each level method funnels into the
 * synchronized log method, which first calls ensureLogFile. That method closes a writer older than
 * twenty minutes and opens a fresh timestamped file, with open attempts spaced at least thirty
 * seconds apart. getFilesToUpload returns the files other than the one being written, deleting any
 * whose name timestamp is missing or older than twelve hours. The writer, path and timing fields
 * are shared state guarded by the object's lock.
 */
package com.sylaza.beluga.debug;

import android.os.Environment;
import android.util.Log;

import com.google.common.collect.Lists;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Logging class for the beluga app.
 */
public class BelugaLog {
    private static final SimpleDateFormat TIMESTAMP_FMT = new SimpleDateFormat("[HH:mm:ss.SSS]: ");
    private static final SimpleDateFormat FILE_DATE_FMT = new SimpleDateFormat("yyyyMMdd-HHmmss");

    /**
     * Minimum gap of 30 s between open attempts, so a failing open is not retried on every log
     * call.
     */
    private static final long LOG_FILE_MIN_ATTEMPT_OPEN_TIME = 30000;
    /**
     * A writer opened more than 20 minutes ago (1,200,000 ms) is closed, so the next log call
     * starts a new file.
     */
    private static final long LOG_FILE_ROTATION_TIME_MS = 20 * 60000;

    private Writer writer;
    private File path;
    /**
     * Set at every open attempt and checked against LOG_FILE_MIN_ATTEMPT_OPEN_TIME, whereas
     * lastLogFileOpened is set only on success and drives rotation.
     */
    private long lastLogFileAttempt;
    private long lastLogFileOpened;
    private boolean logFileEnabled;

    public synchronized boolean isLogFileEnabled() {
        return logFileEnabled;
    }

    public synchronized void setLogFileEnabled(boolean enabled) {
        logFileEnabled = enabled;
    }

    public int v(String tag, String msg) {
        return log(Log.VERBOSE, tag, msg);
    }

    public int v(String tag, String msg, Throwable tr) {
        return log(Log.VERBOSE, tag, msg + '\n' + getStackTraceString(tr));
    }

    public int d(String tag, String msg) {
        return log(Log.DEBUG, tag, msg);
    }

    public int d(String tag, String msg, Throwable tr) {
        return log(Log.DEBUG, tag, msg + '\n' + getStackTraceString(tr));
    }

    public int i(String tag, String msg) {
        return log(Log.INFO, tag, msg);
    }

    public int i(String tag, String msg, Throwable tr) {
        return log(Log.INFO, tag, msg + '\n' + getStackTraceString(tr));
    }

    public int w(String tag, String msg) {
        return log(Log.WARN, tag, msg);
    }

    public int w(String tag, String msg, Throwable tr) {
        return log(Log.WARN, tag, msg + '\n' + getStackTraceString(tr));
    }

    public int w(String tag, Throwable tr) {
        return log(Log.WARN, tag, getStackTraceString(tr));
    }

    public int e(String tag, String msg) {
        return log(Log.ERROR, tag, msg);
    }

    public int e(String tag, String msg, Throwable tr) {
        return log(Log.ERROR, tag, msg + '\n' + getStackTraceString(tr));
    }

    public int wtf(String tag, String msg) {
        return wtf(tag, msg, null);
    }

    public int wtf(String tag, Throwable tr) {
        return wtf(tag, tr.getMessage(), tr);
    }

    public int wtf(String tag, String msg, Throwable tr) {
        // Wrapping msg and tr in TerribleFailure makes the logged text a stack trace that shows
        // the caller's frames, with tr chained as the cause.
        return log(Log.ASSERT, tag, getStackTraceString(new TerribleFailure(msg, tr)));
    }

    /**
     * Returning an empty string for null lets the Throwable overloads append the result
     * unconditionally.
     */
    public static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        return sw.toString();
    }

    private synchronized void ensureLogFile() {
        maybeRotate();

        // Rotation runs first, so an expired writer is already null here and a new file gets
        // opened in the same call.
        if (writer != null || !logFileEnabled) return;

        try {
            long now = System.currentTimeMillis();

            if (now - lastLogFileAttempt < LOG_FILE_MIN_ATTEMPT_OPEN_TIME) return;

            lastLogFileAttempt = System.currentTimeMillis();
            File logDir = getLogDir();
            if (!logDir.exists())  {
                logDir.mkdirs();
                // The .nomedia marker is created only when the directory is newly made.
                new File(logDir, ".nomedia").createNewFile();
            }
            final String basePath = logDir.getAbsolutePath() + "/beluga.log";
            // The name is beluga.log, a dash, then a FILE_DATE_FMT timestamp, which
            // getLogTimeStamp later parses back.
            path = new File(basePath + "-" + getFileTimeStampString());
            writer = new BufferedWriter(new FileWriter(path), 2048);
            lastLogFileOpened = now;

            // This nested log call finds the new writer set and too young to rotate, so the line
            // goes into the new file and to logcat.
            log(Log.INFO, "BelugaLog", "Opened log.");
        } catch (IOException e) {
            // lastLogFileAttempt is already updated, so the next open waits at least 30 s.
            path = null;
            writer = null;
        }
    }

    private File getLogDir() {
        File sdcard = Environment.getExternalStorageDirectory();
        return new File(sdcard, "beluga/log/");
    }

    private void maybeRotate() {
        // Rotate the current log if it is too old.
        if (writer != null) {
            long now = System.currentTimeMillis();
            if (now - lastLogFileOpened > LOG_FILE_ROTATION_TIME_MS) {
                close();
            }
        }
    }

    public synchronized List<File> getFilesToUpload() {
        // Rotate the current log if it is too old.
        maybeRotate();

        File logDir = getLogDir();
        if (!logDir.exists())  {
            return Collections.<File>emptyList();
        }

        long now = System.currentTimeMillis();
        File[] files = logDir.listFiles();
        List<File> ret = Lists.newArrayListWithExpectedSize(files.length);
        for (File file : files) {
            // The file currently being written is excluded.
            if (!file.equals(path) && file.getName().contains("beluga.log")) {
                Date timeStamp = getLogTimeStamp(file);
                // 2 * 6 * 60 * 60 * 1000 is 43,200,000 ms, or 12 hours. A null timestamp means the
                // name has no parsable date, and such files are deleted too.
                if (timeStamp == null
                        || now - timeStamp.getTime() > 2 * 6 * 60 * 60 * 1000) {
                    // Delete log files that are more than 12 hours old.
                    file.delete();
                } else {
                    ret.add(file);
                }
            }
        }
        return ret;
    }

    public synchronized int log(int priority, String tag, String msg) {
        try {
            ensureLogFile();
            if (writer != null) {
                writer.write(TIMESTAMP_FMT.format(new Date()));
                writer.write(msg);
                writer.write('\n');
                // Flushing after each line keeps the file current despite the 2048-character
                // buffer.
                writer.flush();
            }

        } catch (Throwable t) {
            // Any write failure drops the writer, and a later call reopens a new file subject to
            // the attempt spacing.
            close();
        }

        // Logcat output happens regardless of the file outcome, and its return value is what
        // callers get.
        return android.util.Log.println(priority, tag, msg);
    }

    private void close() {
        try {
            writer.close();
        } catch (Throwable e) {
            // Ignore.
        } finally {
            path = null;
            writer = null;
        }
    }

    private static String getFileTimeStampString() {
        return FILE_DATE_FMT.format(new Date());
    }

    private static Date getLogTimeStamp(File file) {
        String fileName = file.getName();
        // The first dash follows "beluga.log", so the rest is the whole "yyyyMMdd-HHmmss" stamp,
        // inner dash included.
        int dashIndex = fileName.indexOf('-');

        // A name with no dash, or one ending in a dash, yields null.
        if (dashIndex < 0 || dashIndex + 1 >= fileName.length()) return null;

        Date ret = null;
        try {
            ret = FILE_DATE_FMT.parse(fileName.substring(dashIndex + 1));
        } catch (ParseException e) {
            // Ignore.
        }

        return ret;
    }

    private static class TerribleFailure extends Exception {
        TerribleFailure(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
}
