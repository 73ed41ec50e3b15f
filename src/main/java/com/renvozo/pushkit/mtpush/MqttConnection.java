/*
 * Keeps one process-wide MQTT push connection: connect builds the options and client, subscribes
 * to the client's push topic, and turns each arriving message into a payload broadcast. A lost
 * connection leads back into the push manager's check-connect path through reconnect, unless
 * disconnect has marked the connection closed. The connecting, isClosed and subscribed flags are
 * shared between the synchronized connect and disconnect methods and the client's callback thread.
 * A failed connect either clears the stored credentials so a token is requested again, or moves
 * the manager to its next server address.
 */
package com.renvozo.pushkit.mtpush;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.renvozo.pushkit.TokenFilter;
import com.renvozo.pushkit.PushKitHelper;
import com.renvozo.pushkit.mtpush.sdk.MTPushManager;

import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

public class MqttConnection extends BaseConnection {
    /**
     * Eagerly created singleton; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static MqttConnection instance = new MqttConnection();
    /**
     * Created by the first connect and reused by later ones until disconnect closes it and sets it
     * back to null.
     */
    private PingableMqttClient mqttClient;
    /**
     * Reset to false after each successful connect so trySubscribe subscribes again on the new
     * session; set true only when subscribe returns without an exception.
     */
    private boolean subscribed = false;
    /**
     * Drops messages whose mid was already seen, so a redelivered message produces at most one
     * broadcast.
     */
    TokenFilter messageFilter = new TokenFilter();
    /**
     * Built on the first connect and kept; only the password is replaced on later connects.
     */
    MqttConnectOptions mqttConnectOptions;

    private MqttConnection() {

    }

    public static MqttConnection getInstance() {
        return instance;
    }

    /**
     * Runs the whole connect sequence under the instance lock; every path, including early returns
     * and exceptions, ends in the finally block that clears connecting.
     */
    private synchronized void doConnect(final Context context, String serverUrl, final String clientId) {
        if (context == null) {
            PushKitHelper.getLogger().info("Context is null, must set Context");
            return;
        }

        // Skips the attempt while the connecting flag is set; the same flag is exposed through
        // isConnecting.
        if (connecting) {
            PushKitHelper.getLogger().info(clientId + " is isConnecting "
                    + " to server");
            return;
        }


        try {
            if (isConnected()) {
                PushKitHelper.getLogger().warn(clientId + " has already connected"
                        + " to mqtt server " + serverUrl);
                trySubscribe(clientId);
                return;
            }
            // Checked after isConnected, so an existing connection is kept even when called with
            // an empty id or URL.
            if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(serverUrl)) {
                PushKitHelper.getLogger().warn("clientId = " + clientId + "Or "
                        + " serverUrl = " + serverUrl + "  is null, so connectMqttServer stopped");
                return;
            }
            PushKitHelper.getLogger().info("connecting 2 mqttServer:" + serverUrl +
                    " clientId=" + clientId);
            // Set only after the early exits above, and cleared again in finally.
            connecting = true;

            if (mqttConnectOptions == null) {
                mqttConnectOptions = new MqttConnectOptions();
                // Clean session with a 300-second keep-alive; MQTT version 4 is the Paho constant
                // for MQTT 3.1.1.
                mqttConnectOptions.setCleanSession(true);
                mqttConnectOptions.setKeepAliveInterval(300);
                mqttConnectOptions.setMqttVersion(4);
                // In debug mode no socket factory is set; otherwise the one from
                // createSslSocketFactory is used, and it may be null.
                if(!PushConfig.getInstance().isDebug(context)){
                    mqttConnectOptions.setSocketFactory(createSslSocketFactory());
                }

                // The user name is the app's package name.
                String uid = context.getPackageName();

                mqttConnectOptions.setUserName(uid);
            }

            // Rebuilt on every attempt from the manifest app key and the stored token, URL-encoded
            // as a query string, so a token replaced after an authentication failure is picked up.
            String appKey = PushKitHelper.getMetaDataString(context, "MTPUSH_APP_KEY");
            String token = PushConfig.getInstance().getToken(context);
            String passWordStr = "appkey=" + URLEncoder.encode(appKey, "UTF-8")
                    + "&token=" + URLEncoder.encode(token, "UTF-8");
            mqttConnectOptions.setPassword(passWordStr.toCharArray());
            // The client and its callback are created once, for the first server URL and client
            // id; later calls with other values reuse the existing client.
            if (mqttClient == null) {
                mqttClient = new PingableMqttClient(serverUrl, clientId);

                // Blocking client calls such as connect and subscribe wait at most 30 seconds.
                mqttClient.setTimeToWait(30 * 1000l); // ms


                mqttClient.setCallback(new MqttCallback() {
                    // Expects a JSON body with a mid used for duplicate filtering and a Base64
                    // payload that is decoded into the broadcast text.
                    @Override
                    public void messageArrived(String topic, MqttMessage message) throws Exception {
                        String payload = null;
                        try {
                            String body = new String(message.getPayload());
                            JSONObject msg = new JSONObject(body);
                            String id = msg.optString("mid");
                            // A repeated mid returns right away with no broadcast.
                            if (messageFilter.isUnique(id)) {
                                // 解析payload
                                payload = msg.getString("payload");
                                payload = new String(Base64.decode(payload, Base64.DEFAULT));
                                PushKitHelper.getLogger().info("topic=" + topic + " payload=" + payload);
                            } else {
                                PushKitHelper.getLogger().warn("pahoClient isOnly=false, skip, id=" + id);
                                return;
                            }

                        } catch (Exception e) {
                            PushKitHelper.getLogger().info("msgArrived", e);
                        }
                        // A parse failure before the payload is read leaves it null, so nothing is
                        // broadcast; an empty payload is skipped too.
                        if (context != null && !TextUtils.isEmpty(payload)) {
                            PushKitHelper.sendPayloadBroadcast(context, payload, 5, false, true);
                        }
                    }

                    // Runs on the client's thread after the connection drops; it requests a
                    // reconnect unless disconnect has marked the connection closed.
                    @Override
                    public void connectionLost(Throwable throwable) {
                        mqttClient.getDebug().dumpClientDebug();
                        PushKitHelper.getLogger().info("PahoClient connectionLost:" + throwable.getMessage()
                                + " isClosed=" + isClosed);

                        // Cleared before the closed check so a later connect is not refused as
                        // already in progress.
                        connecting = false;
                        if (isClosed) {
                            return;
                        }
                        try {
                            // Forces the dropped client down, allowing 1 ms each for quiesce and
                            // disconnect, before a new attempt is requested.
                            mqttClient.disconnectForcibly(1, 1);
                        } catch (MqttException e) {
                            PushKitHelper.getLogger().info("disconnectForcibly", e);
                        }
                        if (context != null) {
                            // Without network no reconnect is requested here; a later wakeup can
                            // start the connection check again.
                            if (PushKitHelper.isNetworkConnected(context)) {
                                reconnect();
                            } else {
                                PushKitHelper.getLogger().warn("PahoClient network unavailable, don't reconnect");
                            }
                        }

                    }

                    @Override
                    public void deliveryComplete(IMqttDeliveryToken deliveryToken) {
                        try {
                            PushKitHelper.getLogger().info(deliveryToken.getMessage().getPayload().toString());
                        } catch (MqttException e) {
                            PushKitHelper.getLogger().info("deliveryComplete", e);
                        }
                    }
                });
            } else {
                PushKitHelper.getLogger().info("mMqttClient has been initialed");
            }
            // Blocks until the broker accepts the session or throws.
            mqttClient.connect(mqttConnectOptions);
            PushKitHelper.getLogger().info("mMqttClient connected");


            // A fresh clean session has no subscriptions, so the flag is reset before subscribing
            // again.
            subscribed = false;
            trySubscribe(clientId);
            // A successful connect reopens the connection after an earlier disconnect.
            isClosed = false;
        } catch (MqttException me) {
            // CLIENT_CONNECTED means the client was already up, so only the subscription is
            // ensured; CONNECT_IN_PROGRESS is left alone.
            int reasonCode = me.getReasonCode();
            switch (reasonCode) {
                case MqttException.REASON_CODE_CLIENT_CONNECTED:
                    PushKitHelper.getLogger().info("mqtt: client connected");
                    trySubscribe(clientId);
                    break;
                case MqttException.REASON_CODE_CONNECT_IN_PROGRESS:
                    PushKitHelper.getLogger().info("mqtt: connect in progress");
                    break;
                default:
                    PushKitHelper.getLogger().info("MqttException2! reasonCode=" + reasonCode, me);
                    // On an authentication failure the stored client id and token are emptied and
                    // the request-token flag is set, so shouldRequestToken reports true; any other
                    // failure moves the manager to its next server address.
                    if (reasonCode == MqttException.REASON_CODE_FAILED_AUTHENTICATION) {
                        PushConfig.getInstance().setClientId(context,"");
                        PushConfig.getInstance().setToken(context,"");
                        PushConfig.getInstance().setRequestTokenFlag(context,true);
                    } else {
                        MTPushManager.getInstance().nextIpIndex();
                    }
                    break;
            }
        } catch (Exception e) {
            PushKitHelper.getLogger().error("MqttException failed3!", e);
        } finally {
            // Reached on every return and exception path, so connecting never stays set after this
            // method.
            connecting = false;
        }
    }

    /**
     * Creates a TLS socket factory from an SSL context initialized with the default key managers,
     * trust managers and random source; returns null when the context cannot be made.
     */
    public static SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, null, null);
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e1) {
            PushKitHelper.getLogger().info("ssl 1", e1);
        } catch (KeyManagementException e2) {
            PushKitHelper.getLogger().info("ssl 2", e2);
        }
        return null;
    }

    public void connect(Context context, String serverUri, String clientId) {
        doConnect(context, serverUri, clientId);
    }


    /**
     * Subscribes to the client's push topic at QoS 1 at most once per session; both the
     * already-subscribed and the successful case clear the manager's pending reconnect action,
     * while a failure leaves subscribed false so the next call retries.
     */
    public void trySubscribe(String clientId) {
        if (mqttClient == null) {
            return;
        }
        if (subscribed) {
            MTPushManager.getInstance().clearReconnectAction();
            return;
        }
        // Example: client id abc gives topic /push/abc.
        String topic = "/push/" + clientId;
        try {
            mqttClient.subscribe(topic, 1);
            subscribed = true;
            PushKitHelper.getLogger().info("mqtt finish 'subscribe'");
            MTPushManager.getInstance().clearReconnectAction();
        } catch (MqttException e) {
            PushKitHelper.getLogger().info("trySubscribe failed. topic=" + topic, e);
        }
    }

    /**
     * False when no client exists, such as before the first connect or after disconnect.
     */
    public boolean isConnected() {
        if (mqttClient == null) {
            return false;
        }
        return mqttClient.isConnected();
    }


    /**
     * Does not connect itself; it asks the push manager to check the connection, and does nothing
     * once disconnect has closed it.
     */
    public void reconnect() {

        if (isClosed) {
            PushKitHelper.getLogger().warn("mt reconnection() client was closed");
            return;
        }
        MTPushManager.getInstance().notifyCheckConnect(false);
    }


    /**
     * 永久关闭， 并且重置状态
     */
    public synchronized void disconnect() {
        // Set first so a connectionLost raised by the forced disconnect below sees the closed
        // state and does not reconnect; only a later successful connect clears it.
        isClosed = true;
        MTPushManager.getInstance().clearReconnectAction();
        if (mqttClient == null) {
            return;
        }
        // 先断开连接

        try {
            PushKitHelper.getLogger().info("mqttCleint start to disconnect");
            mqttClient.disconnectForcibly(1, 1);
            PushKitHelper.getLogger().info("mqttCleint disconnect, end.");

        } catch (MqttException e) {
            PushKitHelper.getLogger().info("mqttCleint disconnect failed.", e);
        } finally {
            try {
                // Dropping the client makes the next connect build a new client and callback; if
                // close throws, the exception is ignored and the old reference stays.
                mqttClient.close();
                mqttClient = null;
                PushKitHelper.getLogger().info("mqttCleint client close finished");
            } catch (Exception e1) {
            }
        }

    }

    /**
     * Asks the live client to send a keep-alive ping now; with no client this does nothing.
     */
    public void ping() {

        if (mqttClient != null) {
            try {
                mqttClient.ping();
            } catch (MqttException e) {
                PushKitHelper.getLogger().info("ping failed", e);
            }
        }
    }

    /**
     * MqttClient that can ask its connection to send a keep-alive ping now.
     */
    private static class PingableMqttClient extends MqttClient {

        /**
         * Null persistence: the client keeps no message store.
         */
        PingableMqttClient(String serverURI, String clientId) throws MqttException {
            super(serverURI, clientId, null);
        }

        /**
         * Uses the inner async client to send a ping outside the normal keep-alive schedule, with
         * no user context and no listener.
         */
        void ping() throws MqttException {
            aClient.checkPing(null, null);
        }
    }
}
