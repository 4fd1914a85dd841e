// Stand-in for IBM's MQTT v3 Java client (com.ibm.mqtt, not served): a store for in-flight
// messages. The app passes none (null); the stand-in client keeps its messages in memory.
package com.ibm.mqtt;

public interface MqttPersistence {
}
