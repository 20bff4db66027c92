/*
 * Wraps a Paho MqttClient to connect to one broker, publish announce, status and config messages,
 * and pass incoming ones to a registered MQTTClientCB. Topics follow
 * service/clientId/containerId/command/gen: String.format builds them on publish, and they are
 * split on "/" on receipt. connectToBroker creates the client, connects with a clean session,
 * records the broker address and name, subscribes to each service's wildcard and then calls
 * onBrokerConnected. Every callback runs on a newly started thread, so callbacks may run
 * concurrently. mStatus becomes CONNECTED after a successful connect and NOT_CONNECTED on failure
 * or lost connection.
 */
package com.zentaria.ipdoor.distconfig.mqtt;

import android.util.Log;

import java.nio.ByteBuffer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MQTTClient
{

    private static final String TAG = MQTTClient.class.getName();

    private MqttClient mMqttClient;
    /**
     * Written by connectToBroker on the caller's thread and by connectionLost on a Paho thread.
     */
    private Status mStatus=Status.NOT_CONNECTED;
    private String brokerAddress;

    private String brokerName;

    private long lastMD5;

    private final String clientId;

    private static final String MQTT_CATCH_ALL ="#";

    private static final int RECONNECT_TIMEOUT = 40;

    private static final String ANNOUNCE_SERVICE_NAME="announce";

    private static final String STATUS_SERVICE_NAME = "status";

    private static final String CONFIG_SERVICE_NAME = "config";

    private static final String CMD_QUERY = "query";

    private static final String CMD_NEW = "new";

    /**
     * "#" matches every level under the service name, so each status, config and announce message
     * reaches messageArrived, including the ones this client publishes.
     */
    private static final String TOPIC_ANNOUNCE_NEW = "announce/#";

    private static final String TOPIC_STATUS_NEW = "status/#";

    private static final String TOPIC_CONFIG_NEW = "config/#";

    public enum Status {
        NOT_CONNECTED,
        CONNECTED,
        ERROR
    }

    private MQTTClientCB callback=null;

    private MQTTClient() {
        clientId="clientId";
    }

    /**
     * clientId is both the MQTT client identifier and the second topic level of every publication.
     */
    public MQTTClient(String clientId) {
        this.clientId=clientId;
    }

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes five chars per byte: "0x", two uppercase hex digits, a space. For example {0x0A,
     * (byte)0xFF} with size 2 gives "0x0A 0xFF " with a trailing space. A size larger than
     * bytes.length throws ArrayIndexOutOfBoundsException.
     */
    public static String bytesToHex(byte[] bytes, int size) {
        char[] hexChars = new char[size*5];
        for (int j = 0; j < size; j++) {
            // Masking maps negative bytes to 0..255, so -1 indexes "F","F" instead of a negative
            // position.
            int v = bytes[j] & 0xFF;
            hexChars[j*5] = '0';
            hexChars[j*5+1] = 'x';
            hexChars[j*5+2] = hexArray[v >>> 4];
            hexChars[j*5+3] = hexArray[v & 0x0F];
            hexChars[j*5+4] = ' ';
        }
        return new String(hexChars);
    }


    public Status getStatus() {
        return mStatus;
    }

    private void stopReconnectTimer() {
        Log.d(TAG, "stopReconnectTimer");
    }


    public String getBrokerAddress() {
        return brokerAddress;
    }

    public String getBrokerName() {
        return brokerName;
    }


    /**
     * Returns early if already connected, even when a different address is passed. Connect
     * failures are logged and leave status NOT_CONNECTED, and nothing is thrown to the caller.
     */
    public void connectToBroker(String address, String name)  {
        try {

            if(mMqttClient != null && mMqttClient.isConnected()) {
                Log.d(TAG, "already connected");
                return;
            }

            mStatus= Status.NOT_CONNECTED;
            mMqttClient=new MqttClient("tcp://"+address, clientId,null);
            mMqttClient.setCallback(mqttCallback);
            final MqttConnectOptions connOpts = new MqttConnectOptions();
            // With a clean session the broker drops subscriptions between connections, so
            // subscribeTopics must run after every connect.
            connOpts.setCleanSession(true);
            connOpts.setKeepAliveInterval(60);
            // Blocks until the broker accepts the connection or throws MqttException.
            mMqttClient.connectWithResult(connOpts);

            Log.d(TAG, "connected to broker "+address);

            // Address and name are recorded only after a successful connect, so the getters keep
            // the previous broker's values after a failure.
            mStatus = Status.CONNECTED;
            this.brokerAddress=address;
            this.brokerName=name;
            subscribeTopics();
        } catch (MqttException e) {
            Log.e(TAG, "Cannot connect to broker "+address, e);
            mStatus = Status.NOT_CONNECTED;
        }
    }

    /**
     * The callback is removed before disconnecting so no further messages or connection events
     * reach this object.
     */
    public void disconnectFromBroker()  {
        if(mMqttClient!=null && mMqttClient.isConnected()) {
            try {
                mMqttClient.setCallback(null);
                mMqttClient.disconnect();
            } catch (MqttException e) {
                Log.e(TAG, "disconnectFromBroker", e);
            }
        }
    }


    /**
     * Publishes at QoS 0, not retained, and returns false when not connected or on error.
     * data.array() sends the whole backing array regardless of position and limit.
     */
    private boolean publish(String topic, ByteBuffer data) {
        boolean out=false;
        if (mMqttClient!=null && mMqttClient.isConnected()) {
            try {
                mMqttClient.publish(topic, data.array(), 0, false);
                out=true;
            } catch (MqttException e) {
                Log.e(TAG, "Error pushing to topic "+topic+" to mqtt", e);
            }
        }
        return out;
    }


    public boolean publishQueryNode(long gen){
        // For example clientId "door1" and gen 7 give "announce/door1/door1/query/7"; the payload
        // is one zero byte.
        String qTopic=String.format("%s/%s/%s/%s/%d",ANNOUNCE_SERVICE_NAME,clientId,clientId,CMD_QUERY,gen);
        return publish(qTopic, ByteBuffer.allocate(1));
    }

    public boolean publishQueryNode(long gen, String containerId){
        // Same as above, but containerId fills the third topic level instead of clientId.
        String qTopic=String.format("%s/%s/%s/%s/%d",ANNOUNCE_SERVICE_NAME,clientId,containerId,CMD_QUERY,gen);
        return publish(qTopic, ByteBuffer.allocate(1));
    }

    public boolean publishNewNode(long gen, ByteBuffer data) {
        String qTopic=String.format("%s/%s/%s/%s/%d",ANNOUNCE_SERVICE_NAME,clientId,clientId,CMD_NEW,gen);
        return publish(qTopic, data);
    }

    public boolean publishNewNode(long gen, String containerId, ByteBuffer data) {
        String qTopic=String.format("%s/%s/%s/%s/%d",ANNOUNCE_SERVICE_NAME,clientId,containerId,CMD_NEW,gen);
        return publish(qTopic, data);
    }


    public boolean publishStatusData(long gen, ByteBuffer data) {
        return publishStatusData(gen,clientId,data);
    }


    public boolean publishStatusData(long gen, String containerid, ByteBuffer data) {
        if(mMqttClient==null || !mMqttClient.isConnected())
            return false;
        // For example gen 5 and container "c2" give "status/<clientId>/c2/new/5". Exceptions with
        // reason code 0 are swallowed without logging.
        String topic=String.format("%s/%s/%s/%s/%d",STATUS_SERVICE_NAME,clientId,containerid,CMD_NEW, gen);
        try {
            mMqttClient.publish(topic, data.array(), 0, false);
            Log.d(TAG, "publishStatusData() topic:"+topic);
            return true;
        } catch (MqttException e) {
            if(e.getReasonCode()!=0)
                Log.e(TAG, "Error pushing to topic "+topic+" to mqtt", e);
        }

        return false;
    }


    public boolean publishConfigData(long gen, ByteBuffer data) {
        return publishConfigData(gen,clientId,data);
    }


    public boolean publishConfigData(long gen, String containerid, ByteBuffer data) {
        if(mMqttClient==null || !mMqttClient.isConnected())
            return false;
        String topic=String.format("%s/%s/%s/%s/%d",CONFIG_SERVICE_NAME,clientId,containerid,CMD_NEW, gen);
        try {
            mMqttClient.publish(topic, data.array(), 0, false);
            Log.d(TAG, "publishConfigData() topic:"+topic);
            return true;
        } catch (MqttException e) {
            if(e.getReasonCode()!=0)
                Log.e(TAG, "Error pushing to topic "+topic+" to mqtt", e);
        }

        return false;
    }


    /**
     * The callback is read here, so one registered after connectToBroker never receives
     * onBrokerConnected. That call runs on a new thread so it can't hold up the connect.
     */
    private void subscribeTopics() {
        if(!mMqttClient.isConnected()) {
            Log.w(TAG, "Client "+mMqttClient.getClientId()+" is not connected");
            return;
        }
        try {
            mMqttClient.subscribe(TOPIC_ANNOUNCE_NEW);
            mMqttClient.subscribe(TOPIC_STATUS_NEW);
            mMqttClient.subscribe(TOPIC_CONFIG_NEW);
            Log.d(TAG, "topics subcription done");
            if(callback!=null)
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onBrokerConnected();
                    }
                }).start();

        } catch (MqttException e) {
            Log.e(TAG, "topics subscription", e);
        }
    }

    private MqttCallback mqttCallback=new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
            Log.e(TAG, "Connection lost!!!!!");
            // Closes the lost client; the next connectToBroker call replaces it because a closed
            // client no longer reports connected.
            if (mMqttClient != null)
            {
                try
                {
                    mMqttClient.close();
                }
                catch (MqttException e)
                {
                    e.printStackTrace();
                }
            }
            mStatus=Status.NOT_CONNECTED;
        }

        // Topic layout: service/clientId/containerId/command/gen
        @Override
        public void messageArrived(final String topicName, final MqttMessage mqttMessage) {
            Log.d(TAG, "Message arrived: topic "+topicName);

            // Each message gets its own thread, so a slow callback doesn't hold Paho's delivery
            // thread, but arrival order across messages is not kept.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // For example "status/door1/c2/new/5" gives gen 5, clientId "door1",
                        // containerId "c2". Topics with too few levels or a non-numeric gen throw
                        // and are only logged below.
                        String[] topic=topicName.split("/");

                        if(topic[0].equalsIgnoreCase(STATUS_SERVICE_NAME) && topic[3].equalsIgnoreCase(CMD_NEW) && callback!=null)
                            callback.onNewStatus(Long.parseLong(topic[4]),topic[1], topic[2], mqttMessage.getPayload());

                        if(topic[0].equalsIgnoreCase(CONFIG_SERVICE_NAME) && topic[3].equalsIgnoreCase(CMD_NEW) && callback!=null)
                            callback.onNewConfig(Long.parseLong(topic[4]), topic[1], topic[2], mqttMessage.getPayload());

                        if (topic[0].equalsIgnoreCase(ANNOUNCE_SERVICE_NAME) && topic[3].equalsIgnoreCase(CMD_NEW) && callback!=null)
                            callback.onNewNode(Long.parseLong(topic[4]), topic[1], topic[2], mqttMessage.getPayload());

                        if (topic[0].equalsIgnoreCase(ANNOUNCE_SERVICE_NAME) && topic[3].equalsIgnoreCase(CMD_QUERY) && callback!=null)
                            callback.onQueryNode(Long.parseLong(topic[4]),topic[1], topic[2]);
                    } catch (Exception e)
                    {
                        Log.e(TAG, "messageArrived()",e);
                    }
                }
            }).start();

        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
        }
    };


    /**
     * Must be set before connectToBroker to receive onBrokerConnected; messages arriving while it
     * is null are dropped.
     */
    public void setCallback(MQTTClientCB callback) {
        this.callback = callback;
    }

    /**
     * Every method is invoked on a thread started by MQTTClient, never on the caller's thread.
     * clientId and containerId are the publisher's topic levels, and gen is the last level.
     */
    public interface MQTTClientCB {
        void onBrokerConnected();
        void onNewStatus(long gen, String clientId, String containerId, byte[] value);
        void onNewConfig(long gen, String clientId, String containerId, byte[] value);
        void onNewNode(long gen, String clientId, String containerId, byte[] value);
        void onQueryNode(long gen, String clientId, String containerId);

    }
}
