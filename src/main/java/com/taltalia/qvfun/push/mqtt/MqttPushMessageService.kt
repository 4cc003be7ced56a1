/*
 * Keeps at most one MQTT connection and turns each message on push/<username> into a notification.
 * register builds an async Paho client from AppInfo and SpUtil and connects with automatic
 * reconnect. unregister drops the client and disconnects it. The client field is the shared state
 * that gates both.
 */
package com.taltalia.qvfun.push.mqtt

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.taltalia.qvfun.core.R
import com.taltalia.qvfun.publico.entity.AppInfo
import com.taltalia.qvfun.publico.util.SpUtil
import com.taltalia.qvlib.util.LogUtil
import org.eclipse.paho.client.mqttv3.*
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.util.concurrent.atomic.AtomicInteger

object MqttPushMessageService {

    private const val TAG = "MqttPushMessageService"

    private var client: MqttAsyncClient? = null
    // Tagged, so a message never replaces the service's own notification.
    private val notifyId = AtomicInteger()

    fun register(context: Context) {
        // While a client is held, register is a no-op even if the username or server address
        // changed, so unregister must come first.
        if (client != null) return
        val topic = "push/${AppInfo.getInstance().getUsername()}"
        val uri = "tcp://${SpUtil.getInstance().getAppServiceIp()}:1883"
        val mqttClient = MqttAsyncClient(uri, MqttAsyncClient.generateClientId(), MemoryPersistence())
        mqttClient.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String) {
                // Subscribing here repeats the subscription after every automatic reconnect as
                // well, because connectComplete runs for both and a clean session, the default,
                // loses subscriptions.
                mqttClient.subscribe(topic, 1)
            }

            override fun connectionLost(cause: Throwable?) {
                LogUtil.e(TAG, "connection lost: ${cause?.message}")
            }

            override fun messageArrived(topic: String, message: MqttMessage) {
                val notification = NotificationCompat.Builder(context, MqttKeepAliveService.CHANNEL_ID)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(String(message.payload, Charsets.UTF_8))
                    .setSmallIcon(R.drawable.ic_icon_app)
                    .build()
                // A new id per message (1, 2, 3...) keeps earlier pushes on screen instead of
                // replacing them.
                NotificationManagerCompat.from(context).notify(TAG, notifyId.incrementAndGet(), notification)
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        val options = MqttConnectOptions().apply { isAutomaticReconnect = true }
        mqttClient.connect(options, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {}

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                LogUtil.e(TAG, "connect $uri failed: ${exception?.message}")
            }
        })
        // Set as soon as connecting starts, not on success, so a failed connect also blocks later
        // registers until unregister.
        client = mqttClient
    }

    fun unregister() {
        val mqttClient = client ?: return
        // Cleared before disconnecting, so a new register works even if disconnect throws.
        client = null
        try {
            mqttClient.disconnect()
        } catch (e: MqttException) {
            LogUtil.e(TAG, "disconnect failed: ${e.message}")
        }
    }
}
