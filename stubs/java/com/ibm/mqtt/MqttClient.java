// Stand-in for IBM's MQTT v3 Java client (com.ibm.mqtt, not served). It hands the work to the
// Eclipse Paho MQTT v3 client (org.eclipse.paho.client.mqttv3), keeping in-flight messages in
// memory. Connection specs have IBM's form "tcp://host@port".
package com.ibm.mqtt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClient implements IMqttClient {
    private final String serverUri;
    private org.eclipse.paho.client.mqttv3.MqttClient paho;
    private MqttSimpleCallback simpleCallback;

    private MqttClient(String serverUri) {
        this.serverUri = serverUri;
    }

    /**
     * Makes a client for connSpec "tcp://host@port". The persistence is not used: messages in
     * flight are kept in memory.
     */
    public static IMqttClient createMqttClient(String connSpec, MqttPersistence persistence) throws MqttException {
        if (connSpec == null || !connSpec.startsWith("tcp://")) {
            throw new MqttException("Unsupported connection spec: " + connSpec);
        }
        String hostAndPort = connSpec.substring("tcp://".length());
        int at = hostAndPort.lastIndexOf('@');
        if (at <= 0 || at == hostAndPort.length() - 1) {
            throw new MqttException("Connection spec must be tcp://host@port: " + connSpec);
        }
        String host = hostAndPort.substring(0, at);
        int port;
        try {
            port = Integer.parseInt(hostAndPort.substring(at + 1));
        } catch (NumberFormatException e) {
            throw new MqttException("Bad port in connection spec: " + connSpec);
        }
        return new MqttClient("tcp://" + host + ":" + port);
    }

    public synchronized void connect(String clientId, boolean cleanStart, short keepAliveSeconds) throws MqttException {
        closePaho();
        try {
            paho = new org.eclipse.paho.client.mqttv3.MqttClient(serverUri, clientId, new MemoryPersistence());
            if (simpleCallback != null) {
                paho.setCallback(new CallbackAdapter(simpleCallback));
            }
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(cleanStart);
            options.setKeepAliveInterval(keepAliveSeconds);
            options.setAutomaticReconnect(false);
            paho.connect(options);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            closePaho();
            throw new MqttException(e);
        } catch (IllegalArgumentException e) {
            closePaho();
            throw new MqttException(e);
        }
    }

    public synchronized void disconnect() throws MqttPersistenceException {
        if (paho == null) {
            return;
        }
        try {
            if (paho.isConnected()) {
                paho.disconnect();
            }
        } catch (org.eclipse.paho.client.mqttv3.MqttPersistenceException e) {
            throw new MqttPersistenceException(e);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            // The connection is gone either way.
        } finally {
            closePaho();
        }
    }

    public synchronized boolean isConnected() {
        return paho != null && paho.isConnected();
    }

    public synchronized int subscribe(String[] topics, int[] qos) throws MqttException {
        checkConnected();
        try {
            IMqttToken token = paho.subscribeWithResponse(topics, qos);
            return token.getMessageId();
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        } catch (IllegalArgumentException e) {
            throw new MqttException(e);
        }
    }

    public synchronized int publish(String topic, byte[] payload, int qos, boolean retained) throws MqttException {
        checkConnected();
        try {
            MqttMessage message = new MqttMessage(payload);
            message.setQos(qos);
            message.setRetained(retained);
            MqttDeliveryToken token = paho.getTopic(topic).publish(message);
            token.waitForCompletion();
            return token.getMessageId();
        } catch (org.eclipse.paho.client.mqttv3.MqttPersistenceException e) {
            throw new MqttPersistenceException(e);
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            throw new MqttException(e);
        } catch (IllegalArgumentException e) {
            throw new MqttException(e);
        }
    }

    public synchronized void registerSimpleHandler(MqttSimpleCallback callback) {
        simpleCallback = callback;
        if (paho != null) {
            paho.setCallback(callback != null ? new CallbackAdapter(callback) : null);
        }
    }

    private void checkConnected() throws MqttException {
        if (paho == null || !paho.isConnected()) {
            throw new MqttException("Not connected");
        }
    }

    private void closePaho() {
        if (paho != null) {
            try {
                paho.close(true);
            } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
                // Closing a client that failed half way may fail again; it is dropped anyway.
            }
            paho = null;
        }
    }

    /**
     * Passes Paho's callbacks on in IBM's form.
     */
    private static class CallbackAdapter implements MqttCallback {
        private final MqttSimpleCallback callback;

        CallbackAdapter(MqttSimpleCallback callback) {
            this.callback = callback;
        }

        public void connectionLost(Throwable cause) {
            try {
                callback.connectionLost();
            } catch (Exception e) {
                // IBM's client drops what the callback throws as well.
            }
        }

        public void messageArrived(String topic, MqttMessage message) throws Exception {
            callback.publishArrived(topic, message.getPayload(), message.getQos(), message.isRetained());
        }

        public void deliveryComplete(IMqttDeliveryToken token) {
        }
    }
}
