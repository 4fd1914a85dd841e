/*
 * Writes MQTT connection messages to BLog and, once onCreate has opened it, to a ConnectionLog
 * file as well. Failures to open, write or close that file are logged or ignored, so callers never
 * see them.
 */
package com.sylaza.beluga.push.mqtt;

import com.sylaza.beluga.debug.BLog;

import java.io.IOException;

/**
 * Helper to facilitate logging of information pertinent to MQTT connections.
 */
class MqttLogger {
  private ConnectionLog mLog;
  private String TAG = MqttLogger.class.getSimpleName();
  
  void onCreate() {
    try {
      mLog = new ConnectionLog();
      BLog.i(TAG, "Opened log at " + mLog.getPath());
    } catch (IOException e) {
      BLog.e(TAG, "Failed to open log", e);
    }
  }

  void onDestroy() {
    try {
      if (mLog != null)
        mLog.close();
    } catch (IOException e) {
    }
  }

  void log(String message) {
    log(message, null);
  }

  /**
   * A throwable selects error level over info level. The file gets only the message, not the stack
   * trace.
   */
  void log(String message, Throwable e) {
    if (e != null) {
      BLog.e(TAG, message, e);

    } else {
      BLog.i(TAG, message);
    }

    if (mLog != null) {
      try {
        mLog.println(message);
      } catch (IOException ex) {
    	// ignore
      }
    }
  }
}
