// Stand-in for IBM's MQTT v3 Java client (com.ibm.mqtt, not served): the client interface, with
// the members the app calls.
package com.ibm.mqtt;

public interface IMqttClient {

    void connect(String clientId, boolean cleanStart, short keepAliveSeconds) throws MqttException;

    void disconnect() throws MqttPersistenceException;

    boolean isConnected();

    /**
     * Returns the message id of the request.
     */
    int subscribe(String[] topics, int[] qos) throws MqttException;

    /**
     * Returns the message id of the publication.
     */
    int publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException;

    void registerSimpleHandler(MqttSimpleCallback callback);
}
