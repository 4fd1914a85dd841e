/*
 * Makes the log directory if needed, opens a file named by the time it was created and appends one
 * timestamped line per println, flushing each line. println and close are synchronized; nothing
 * here closes the writer, so the owner must call close.
 */
package com.sylaza.beluga.push.mqtt;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines about the MQTT connection to a file on external storage, one file a
 * session of the push service.
 */
class ConnectionLog {
  private final String mPath;
  private final Writer mWriter;

  /**
   * SimpleDateFormat keeps internal state; println is synchronized, so one thread at a time uses
   * this shared formatter.
   */
  private final SimpleDateFormat mTimestampFormat =
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US);

  ConnectionLog() throws IOException {
    File logDir = new File(Environment.getExternalStorageDirectory(), "beluga/mqtt");
    // Throws only when the directory is missing and mkdirs also fails.
    if (!logDir.isDirectory() && !logDir.mkdirs()) {
      throw new IOException("Cannot create log directory " + logDir);
    }

    // Gives names like mqtt-yyyyMMdd-HHmmss.log; two logs opened in the same second get the same
    // name, and append mode adds to that file instead of truncating it.
    String fileName = "mqtt-"
        + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".log";
    File logFile = new File(logDir, fileName);
    mPath = logFile.getAbsolutePath();
    mWriter = new BufferedWriter(new FileWriter(logFile, true), 2048);

    println("Log opened");
  }

  String getPath() {
    return mPath;
  }

  synchronized void println(String message) throws IOException {
    mWriter.write(mTimestampFormat.format(new Date()));
    mWriter.write(" ");
    mWriter.write(message);
    mWriter.write('\n');
    // Flushing each line keeps the file complete even if close is never called.
    mWriter.flush();
  }

  synchronized void close() throws IOException {
    mWriter.close();
  }
}
