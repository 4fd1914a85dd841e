// Stand-in for IBM's MQTT v3 Java client (com.ibm.mqtt, not served): the callbacks a client
// makes when its connection drops and when a message arrives on a subscribed topic.
package com.ibm.mqtt;

public interface MqttSimpleCallback {

    void connectionLost() throws Exception;

    void publishArrived(String topicName, byte[] payload, int qos, boolean retained) throws Exception;
}
