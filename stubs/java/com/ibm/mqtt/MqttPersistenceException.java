// Stand-in for IBM's MQTT v3 Java client (com.ibm.mqtt, not served): a failure of the client's
// message store.
package com.ibm.mqtt;

public class MqttPersistenceException extends MqttException {
    private static final long serialVersionUID = 1L;

    public MqttPersistenceException(Throwable cause) {
        super(cause);
    }
}
