/*
 * Holds fixed broker settings along with the device id and user key for one connection;
 * MqttConnection reads host and port for its connection spec, plus keep-alive, clean start and
 * QoS.
 */
package com.sylaza.beluga.push.mqtt;

import com.ibm.mqtt.MqttPersistence;

/**
 * Parameters for the MQTT connection.
 */
class MqttParameters {
  private static final String MQTT_HOST = "mqtt.broker.example";
  
  /**
   * 1883 is the standard MQTT port over plain TCP.
   */
  private static final int MQTT_PORT = 1883;

  private static final MqttPersistence MQTT_PERSISTENCE = null;

  private static final boolean MQTT_CLEAN_START = true;

  // Keep-alive in seconds, longer than the 28-minute keep-alive alarm that pings while the device sleeps.
  private static final short MQTT_KEEP_ALIVE = 60 * 30;

  private static final boolean MQTT_RETAINED_PUBLISH = false;

  /**
   * One entry per subscribed topic; MqttConnection subscribes to a single topic. QoS 0 means at
   * most once delivery.
   */
  private static final int[] MQTT_QUALITIES_OF_SERVICE = {0};

  private static final int MQTT_QUALITY_OF_SERVICE = 0;

  private final String deviceId;
  
  private final String userMqttKey;

  /**
   * The user key becomes the subscribed topic "user/<key>". The device id is the client id and the
   * prefix of the keepalive topic.
   */
  MqttParameters(String deviceId, String userMqttKey) {
    this.deviceId = deviceId;
    this.userMqttKey = userMqttKey;
  }

  String getHost() {
    return MQTT_HOST;
  }

  int getPort() {
    return MQTT_PORT;
  }

  MqttPersistence getPersistence() {
    return MQTT_PERSISTENCE;
  }

  boolean getCleanStart() {
    return MQTT_CLEAN_START;
  }

  short getKeepAlive() {
    return MQTT_KEEP_ALIVE;
  }

  boolean getRetainPublished() {
    return MQTT_RETAINED_PUBLISH;
  }

  int[] getQualitiesOfService() {
    return MQTT_QUALITIES_OF_SERVICE;
  }

  int getQualityOfService() {
    return MQTT_QUALITY_OF_SERVICE;
  }

  String getDeviceId() {
    return deviceId;
  }
  
  String getUserMqttKey() {
    return userMqttKey;
  }
}
