// Stand-in for IBM's MQTT v3 Java client (com.ibm.mqtt, not served): a failure of the client or
// the broker. The work is done by the Eclipse Paho client, whose failures come wrapped in it.
package com.ibm.mqtt;

public class MqttException extends Exception {
    private static final long serialVersionUID = 1L;

    public MqttException(String message) {
        super(message);
    }

    public MqttException(Throwable cause) {
        super(cause != null ? cause.getMessage() : null, cause);
    }
}
