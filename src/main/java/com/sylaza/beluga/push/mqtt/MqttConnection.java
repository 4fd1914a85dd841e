package com.sylaza.beluga.push.mqtt;

import com.sylaza.beluga.common.StringUtil;
import com.ibm.mqtt.IMqttClient;
import com.ibm.mqtt.MqttClient;
import com.ibm.mqtt.MqttException;
import com.ibm.mqtt.MqttPersistenceException;
import com.ibm.mqtt.MqttSimpleCallback;

/**
 * A thin wrapper around a {@link MqttClient}.
 *
 * This is not thread-safe.  The overall system is enforcing thread-safety additionally on top of
 * this.
 */
class MqttConnection implements MqttSimpleCallback {
  private static String TAG = MqttConnection.class.getSimpleName();

  private final MqttConnectionManager connectionManager;
  private final MqttLogger logger;
  private final IMqttClient mqttClient;
  private final MqttParameters params;
  private final String topic;

  private final long mStartTime;
  
  private boolean connected;
  
  public MqttConnection(MqttConnectionManager connectionManager, MqttParameters params, MqttLogger logger) throws MqttException {
    this.connectionManager = connectionManager;
    this.params = params;
    this.logger = logger;
    // create connection spec
    String mqttConnSpec = "tcp://" + params.getHost() + "@" + params.getPort();
    // create the client
    mqttClient = MqttClient.createMqttClient(mqttConnSpec, params.getPersistence());
    String clientID = params.getDeviceId();
    // connect
    mqttClient.connect(clientID, params.getCleanStart(), params.getKeepAlive());
    // register this client app has being able to receive messages
    mqttClient.registerSimpleHandler(this);


    topic = "user/" + params.getUserMqttKey();
    // subscribe to ourself
    try {
      subscribeToTopic(topic);
    } catch (MqttException e) {
      try {
        mqttClient.disconnect();
      } catch (MqttPersistenceException pe) {
        logger.log("MqttException" + (pe.getMessage() != null ? pe.getMessage(): " NULL"), pe);
      }
      throw e;
    }
    logger.log("Connection established to " + params.getHost());
    mStartTime = System.currentTimeMillis();

    connected = true;
  }

  public void disconnect() {
    try {
      connected = false;
      mqttClient.disconnect();
    } catch (MqttPersistenceException e) {
      logger.log("MqttException" + (e.getMessage() != null ? e.getMessage(): " NULL"), e);
    }
  }

  /**
   * Send a request to the message broker to be sent messages published with the specified topic
   * name.
   *
   * @param topicName
   *          Topic to subscribe to (which can include wildcards)
   */
  private void subscribeToTopic(String topicName) throws MqttException {
    if ((mqttClient == null) || (mqttClient.isConnected() == false)) {
      // quick sanity check - don't try and subscribe if we don't have
      // a connection
      logger.log("Connection error" + "No connection");
    } else {
      String[] topics = {
        topicName
      };
      mqttClient.subscribe(topics, params.getQualitiesOfService());
    }
  }


  /**
   * Sends a message to the message broker, requesting that it be published to the specified topic.
   *
   * @param topicName
   *          Name of topic to publish to.
   * @param message
   *          String contents
   */
  private void publishToTopic(String topicName, String message) throws MqttException {
    if ((mqttClient == null) || (mqttClient.isConnected() == false)) {
      // quick sanity check - don't try and publish if we don't have
      // a connection
      logger.log("No connection to publish to");
    } else {
      mqttClient.publish(topicName,
                         message.getBytes(),
                         params.getQualityOfService(),
                         params.getRetainPublished());
    }
  }

	@Override
	public void connectionLost() throws Exception {
		logger.log("Loss of connection. Connection downed");
	      connected = false;
        connectionManager.onConnectionLost(this);
    }
    
    public void publishArrived(String topicName, byte[] payload, int qos, boolean retained) {
      String s = StringUtil.fromUTf8(payload);
      connectionManager.onMqttUpdate(s);
    }

    public void sendKeepAlive() throws MqttException {
      logger.log("Sending keep alive");
      publishToTopic(params.getDeviceId() + "/keepalive", params.getDeviceId());
    }

   public boolean isConnected() {
     return connected;
   }
}
