package com.sylaza.beluga.push.mqtt;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.sylaza.beluga.annotations.FromApplication;
import com.sylaza.beluga.push.PushManager;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;
import com.ibm.mqtt.MqttException;

import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Manages MQTT connection.  Public calls only record the desired state and return immediately;
 * the actual work happens asynchronously on a dedicated network thread.
 *
 * Implementation notes:
 *
 * - All connection work is posted to the network thread handler so that it is serialized because
 *   it runs on the same thread.
 */
@ThreadSafe
class MqttConnectionManager {
  private MqttConnection mConnection;
  private final MqttLogger logger = new MqttLogger();
  private final PushManager pushManager;
  private MqttParameters mqttParameters;
  private MqttPushService service;

  /** Timestamp when the connection was completed. */
  @GuardedBy("only accessed on network thread") private long connectionTimeStampMs;

  /** Timestamp when the last keep alives sent. */
  @GuardedBy("only accessed on network thread") private long lastKeepAliveSentTimestampMs;

  /** Timestamp that a keepalive has been requested.  Zero if never been requested. */
  @GuardedBy("this") private long lastKeepAliveRequestedTimeStampMs;

  /** Do we want to be connected? */
  @GuardedBy("this") private boolean connectionDesired;

  /** Timestamp when the last connection had been desired.  Zero if never been desired. */
  @GuardedBy("this") private long connectionDesiredTimestampMs;

  private final MqttRegistrar mqttRegistrar;
  private final ConnectivityManager connectivityManager;

  private volatile boolean destroyed;

  private final HandlerThread networkThread;
  private final Handler networkThreadHandler;

  @Inject MqttConnectionManager(PushManager pushManager,
      MqttRegistrar mqttRegistrar,
      @FromApplication ConnectivityManager connectivityManager) {
    this.pushManager = pushManager;
    this.mqttRegistrar = mqttRegistrar;
    this.connectivityManager = connectivityManager;

    networkThread = new HandlerThread("MQTT");
    networkThread.start();
    networkThreadHandler = new Handler(networkThread.getLooper());
  }

  void destroy() {
    // Quits once the work already posted has run, so the disconnect of a stop is not dropped.
    networkThreadHandler.post(new Runnable() {
      @Override public void run() {
        networkThread.getLooper().quit();
      }
    });
    destroyed = true;
  }

  void setService(MqttPushService service) {
    this.service = service;
  }

  synchronized void connect() {
    ensureNotDestroyed();
    connectionDesired = true;
    connectionDesiredTimestampMs = System.currentTimeMillis();
    lastKeepAliveRequestedTimeStampMs = 0;

    // In case in a degraded state where we need to reconnect, nuke the existing connection.
    kick();
  }

  synchronized void reconnectIfPossible() {
    ensureNotDestroyed();
    connectionDesired = true;
    connectionDesiredTimestampMs = System.currentTimeMillis();
    lastKeepAliveRequestedTimeStampMs = 0;

    // In case in a degraded state where we need to reconnect, nuke the existing connection.
    kick();
  }

  synchronized void disconnect() {
    if (destroyed) {
      return;
    }

    connectionDesired = false;

    kick();
  }

  synchronized void sendKeepAlive() {
    if (destroyed) {
      return;
    }

    lastKeepAliveRequestedTimeStampMs = System.currentTimeMillis();
    kick();
  }

  synchronized void onConnectionLost(MqttConnection connection) {
    if (destroyed) {
      return;
    }

    // Connection is already lost, so jut reestablish a new one immediately if desired.
    kick();
  }

  void onMqttUpdate(String content) {
    service.onMqttUpdate(content);
  }

  private void kick() {
    networkThreadHandler.post(new Runnable() {
      @Override public void run() {
        kickInternal();
      }
    });
  }

  /** This is the only method that should be updating the state.  Must be on network thread. */
  private void kickInternal() {
    ensureOnNetworkThread();

    boolean connectionDesired;
    long connectionDesiredTimestampMs;
    long lastKeepAliveRequestedTimeStampMs;
    synchronized (this) {
      connectionDesired = this.connectionDesired;
      connectionDesiredTimestampMs = this.connectionDesiredTimestampMs;
      lastKeepAliveRequestedTimeStampMs = this.lastKeepAliveRequestedTimeStampMs;
    }

    if (connectionDesired) {
      if (mConnection == null) {
        // Connected very normally
        connectInternal();
      } else if (connectionTimeStampMs < connectionDesiredTimestampMs) {
        // Very quick disconnect and then reconnect.  Need to reconnect.
        reconnectInternal();
      } else if (!mConnection.isConnected()) {
        // Still thought we were already connected.  Take care of that.
        reconnectInternal();
      }

      if (lastKeepAliveSentTimestampMs < lastKeepAliveRequestedTimeStampMs) {
        // We want a keep alive still.
        sendKeepAliveInternal();
      }
    } else {
      // Don't want a connection, so disconnect if connected.
      if (mConnection != null) {
        disconnectInternal();
      }
    }
  }

  private void connectInternal() {
    ensureOnNetworkThread();

    String deviceId = pushManager.getShortUniqueIdForDevice();
    logger.log("Connecting...");
    try {
      mqttParameters = new MqttParameters(deviceId, mqttRegistrar.getRegistrationId());
      mConnection = new MqttConnection(this, mqttParameters, logger);
      connectionTimeStampMs = System.currentTimeMillis();
      service.onConnected();
      service.startKeepAlives();
    } catch (MqttException e) {
      // Schedule a reconnect, if we are connected to a network.
      logger.log("MqttException: "
          + (e.getMessage() != null ? e.getMessage() : "NULL"));
      if (isNetworkAvailable()) {
        service.scheduleReconnect();
      }
    }
  }

  private void disconnectInternal() {
    ensureOnNetworkThread();

    if (mConnection != null) {
      service.stopKeepAlives();
      mConnection.disconnect();
      mConnection = null;
    }
  }

  private void sendKeepAliveInternal() {
    ensureOnNetworkThread();

    try {
      if (mConnection != null) {
        mConnection.sendKeepAlive();
        lastKeepAliveSentTimestampMs = System.currentTimeMillis();
      }
    } catch (MqttException e) {
      logger.log("MqttException: "
          + (e.getMessage() != null ? e.getMessage() : "NULL"), e);
      mConnection.disconnect();
      mConnection = null;
      if (isNetworkAvailable()) {
        service.scheduleReconnect();
      }
    }
  }

  private void reconnectInternal() {
    ensureOnNetworkThread();

    logger.log("Reconnecting...");
    disconnectInternal();
    if (isNetworkAvailable()) {
      connectInternal();
    }
  }

  private void ensureOnNetworkThread() {
    Preconditions.checkState(networkThread.getId() == Thread.currentThread().getId(), "Called on wrong thread");
  }

  private void ensureNotDestroyed() {
    Preconditions.checkState(!destroyed, "Already destroyed");
  }

  private boolean isNetworkAvailable() {
    NetworkInfo info = connectivityManager.getActiveNetworkInfo();
    return (info != null && info.isConnected());
  }
}
