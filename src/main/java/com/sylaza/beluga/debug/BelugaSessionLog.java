/*
 * Writes a per-session event log to disk as JSON lines and hands finished files to an uploader.
 * Activity lifecycle callbacks and free-form events all go through writeEvent under the object's
 * lock. writeEvent lazily opens a file through ensureFile, which writes the header first, and
 * closeFile drops the writer so that the next event opens a fresh file. A count of started
 * activities marks where sessions begin and end. getFilesToUpload reads back each file's header
 * and skips the file still open.
 */
package com.sylaza.beluga.debug;

import android.app.Activity;
import android.content.Context;

import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.auth.AuthPrefsUtil;
import com.sylaza.beluga.pods.User;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records what the user does in a session, one JSON object per line, in a file under the app's
 * files directory. A session lasts while at least one activity is started; when the last one
 * stops the file is closed and the periodic reporter is told, so that it can upload the closed
 * files (see getFilesToUpload). Events reported outside a session open a file that the next
 * session end closes.
 *
 * <p>The first line of each file holds the user id ("uid", absent when nobody is logged in) and
 * the start time in ms ("start").
 */
public class BelugaSessionLog {
    private static final String TAG = "BelugaSessionLog";
    private static final String FILE_PREFIX = "session-";
    private static final String FILE_SUFFIX = ".log";
    /**
     * 43,200,000 ms, which fits in an int before widening to long; a file whose header start is
     * older than this is deleted rather than returned.
     */
    private static final long MAX_FILE_AGE_MS = 12 * 60 * 60 * 1000; // 12H

    private final Context context;
    private final AuthPrefsUtil authPrefsUtil;
    private final Provider<BelugaLogPeriodicReporter> reporterProvider;

    /**
     * Activities started and not yet ended; the step from 0 to 1 writes SESSION_START and the step
     * from 1 to 0 ends the session.
     */
    private int startedActivities;
    /**
     * The open session file and its writer: both null between files, set together in ensureFile
     * and cleared together in closeFile.
     */
    private File file;
    private Writer writer;

    @Inject
    BelugaSessionLog(@FromApplication Context context,
            AuthPrefsUtil authPrefsUtil,
            Provider<BelugaLogPeriodicReporter> reporterProvider) {
        this.context = context;
        this.authPrefsUtil = authPrefsUtil;
        this.reporterProvider = reporterProvider;
    }

    public void reportActivityStart(Activity activity) {
        synchronized (this) {
            startedActivities++;
            // SESSION_START comes before the first ACTIVITY_START, so it is the first event after
            // the header of a fresh session.
            if (startedActivities == 1) {
                writeEvent("SESSION_START", null);
            }
            writeEvent("ACTIVITY_START", activityParams(activity));
        }
    }

    public void reportActivityEnd(Activity activity) {
        boolean sessionEnded = false;
        synchronized (this) {
            // ACTIVITY_END is written even when no start was counted, which opens a file if none
            // is open.
            writeEvent("ACTIVITY_END", activityParams(activity));
            // Keeps the counter from going negative on an unmatched end; such an end neither
            // writes SESSION_END nor closes the file.
            if (startedActivities > 0) {
                startedActivities--;
                if (startedActivities == 0) {
                    writeEvent("SESSION_END", null);
                    // Clearing file here makes the finished file eligible in getFilesToUpload.
                    closeFile();
                    sessionEnded = true;
                }
            }
        }

        // Outside the lock: the reporter may start an upload, which reads the files.
        if (sessionEnded) {
            reporterProvider.get().onSessionEnd();
        }
    }

    public synchronized void reportActivityResumed(Activity activity) {
        writeEvent("ACTIVITY_RESUMED", activityParams(activity));
    }

    public synchronized void reportActivityPaused(Activity activity) {
        writeEvent("ACTIVITY_PAUSED", activityParams(activity));
    }

    public synchronized void reportEvent(String event) {
        writeEvent(event, null);
    }

    public synchronized void reportEvent(String event, Map<String, String> params) {
        writeEvent(event, params);
    }

    public synchronized void reportException(String event, Throwable throwable) {
        Map<String, String> params = Maps.newHashMap();
        // ex holds the class name, msg is added only for a non-null message, and trace holds the
        // full stack trace.
        params.put("ex", throwable.getClass().getName());
        if (throwable.getMessage() != null) {
            params.put("msg", throwable.getMessage());
        }
        params.put("trace", BelugaLog.getStackTraceString(throwable));
        writeEvent(event, params);
    }

    /**
     * Returns the closed session files, oldest first. Files older than 12 hours are deleted
     * instead. The caller deletes each file once it is uploaded.
     */
    public synchronized List<FileToUpload> getFilesToUpload() {
        // listFiles returns null when the directory doesn't exist or can't be read, for example
        // before any event was ever written.
        File[] files = getLogDir().listFiles();
        if (files == null) {
            return Collections.<FileToUpload>emptyList();
        }

        long now = System.currentTimeMillis();
        List<FileToUpload> ret = Lists.newArrayList();
        for (File f : files) {
            String name = f.getName();
            if (f.equals(file) || !name.startsWith(FILE_PREFIX) || !name.endsWith(FILE_SUFFIX)) {
                continue;
            }
            FileToUpload fileToUpload = readHeader(f);
            // Unreadable headers are deleted, as are stale files: with start 0 and now 50,000,000
            // the age exceeds 43,200,000 and the file is removed.
            if (fileToUpload == null
                    || now - fileToUpload.getStartDate().getTime() > MAX_FILE_AGE_MS) {
                f.delete();
            } else {
                ret.add(fileToUpload);
            }
        }

        // Collections.sort is stable, so files with equal start times keep the order listFiles
        // gave.
        Collections.sort(ret, new Comparator<FileToUpload>() {
            @Override
            public int compare(FileToUpload lhs, FileToUpload rhs) {
                return lhs.getStartDate().compareTo(rhs.getStartDate());
            }
        });
        return ret;
    }

    private Map<String, String> activityParams(Activity activity) {
        return Collections.singletonMap("a", activity.getClass().getSimpleName());
    }

    /**
     * Each event is one line {"t": now in ms, "e": event, "p": params}, with p left out for null
     * or empty params; the flush after every line keeps the file complete up to the last event.
     */
    private void writeEvent(String event, Map<String, String> params) {
        try {
            ensureFile();
            JSONObject line = new JSONObject();
            line.put("t", System.currentTimeMillis());
            line.put("e", event);
            if (params != null && !params.isEmpty()) {
                line.put("p", new JSONObject(params));
            }
            writer.write(line.toString());
            writer.write('\n');
            writer.flush();
        } catch (IOException e) {
            BLog.w(TAG, "Failed to write session log", e);
            // After a write error the file is dropped so the next event starts a new one; a JSON
            // error leaves the file open.
            closeFile();
        } catch (JSONException e) {
            BLog.w(TAG, "Failed to write session log", e);
        }
    }

    private void ensureFile() throws IOException, JSONException {
        if (writer != null) {
            return;
        }

        File dir = getLogDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        long start = System.currentTimeMillis();
        File f = new File(dir, FILE_PREFIX + start + FILE_SUFFIX);
        // Collisions within one millisecond: start 1000 gives session-1000.log, then
        // session-1000-1.log, session-1000-2.log and so on.
        for (int i = 1; f.exists(); i++) {
            f = new File(dir, FILE_PREFIX + start + "-" + i + FILE_SUFFIX);
        }

        JSONObject header = new JSONObject();
        // uid is left out when no user or id is known, which readHeader turns into a null user id.
        User meUser = authPrefsUtil.getMeUser();
        if (meUser != null && meUser.getId() != null) {
            header.put("uid", meUser.getId());
        }
        header.put("start", start);

        Writer w = new BufferedWriter(new FileWriter(f), 2048);
        w.write(header.toString());
        w.write('\n');
        // file and writer are set only after the header is written, so a failure above leaves both
        // null.
        file = f;
        writer = w;
    }

    private void closeFile() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException e) {
            // Ignore.
        } finally {
            // Cleared even when close fails, so the next event always opens a new file.
            writer = null;
            file = null;
        }
    }

    private File getLogDir() {
        return new File(context.getFilesDir(), "session_log");
    }

    private static FileToUpload readHeader(File f) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(f));
            String line = reader.readLine();
            // An empty file has no header and yields null, like a broken one, so the caller
            // deletes it.
            if (line == null) {
                return null;
            }
            JSONObject header = new JSONObject(line);
            // start is required: a header without it throws JSONException and yields null.
            String userId = header.has("uid") ? header.getString("uid") : null;
            return new FileToUpload(f, userId, new Date(header.getLong("start")));
        } catch (IOException e) {
            return null;
        } catch (JSONException e) {
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore.
                }
            }
        }
    }

    /**
     * A closed session file with the user and start time of its session.
     */
    public static class FileToUpload {
        private final File file;
        private final String userId;
        private final Date startDate;

        FileToUpload(File file, String userId, Date startDate) {
            this.file = file;
            this.userId = userId;
            this.startDate = startDate;
        }

        public File getFile() {
            return file;
        }

        /**
         * Null when nobody was logged in when the session began.
         */
        public String getUserId() {
            return userId;
        }

        public Date getStartDate() {
            return startDate;
        }
    }
}
