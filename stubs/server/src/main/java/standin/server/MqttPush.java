// Stand-in for the app's web server (the real one can't be had), for local runs and tests:
// publishes push messages to the MQTT broker (topic user/<X-Mqtt id>), on its own thread.
// If the broker can't be reached the message is dropped and the request that caused it still succeeds.
package standin.server;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MqttPush {
    private static final long RETRY_AFTER_FAILURE_MS = 3000;

    private final String brokerUri;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mqtt-publisher");
        t.setDaemon(true);
        return t;
    });
    private MqttClient client;
    private long lastFailureMs;

    MqttPush(String brokerUri) {
        this.brokerUri = brokerUri;
    }

    void publish(String topic, String payload) {
        if (topic.contains("+") || topic.contains("#")) {
            System.out.println("mqtt: not a topic name, dropped message for " + topic);
            return;
        }
        executor.submit(() -> {
            try {
                MqttClient c = connected();
                if (c == null) {
                    System.out.println("mqtt: broker unreachable, dropped message for " + topic);
                    return;
                }
                c.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 0, false);
                System.out.println("mqtt: published to " + topic + ": " + payload);
            } catch (Exception e) {
                System.out.println("mqtt: publish failed for " + topic + ": " + e);
                closeQuietly();
                lastFailureMs = System.currentTimeMillis();
            }
        });
    }

    private MqttClient connected() {
        if (client != null && client.isConnected()) {
            return client;
        }
        closeQuietly();
        if (System.currentTimeMillis() - lastFailureMs < RETRY_AFTER_FAILURE_MS) {
            return null;
        }
        try {
            MqttClient c = new MqttClient(brokerUri,
                    "standin-" + UUID.randomUUID().toString().substring(0, 8), new MemoryPersistence());
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setConnectionTimeout(3);
            options.setKeepAliveInterval(60);
            c.connect(options);
            client = c;
            return c;
        } catch (Exception e) {
            lastFailureMs = System.currentTimeMillis();
            return null;
        }
    }

    private void closeQuietly() {
        if (client != null) {
            try {
                if (client.isConnected()) {
                    client.disconnect(1000);
                }
                client.close();
            } catch (Exception e) {
                // ignored
            }
            client = null;
        }
    }
}
