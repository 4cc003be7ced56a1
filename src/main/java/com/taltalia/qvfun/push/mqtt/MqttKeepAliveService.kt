/*
 * Foreground service that keeps the MQTT push connection open while it runs. The companion's start
 * and stop both post through one main-looper Handler. start waits 500 ms and then sends
 * ACTION_START with startForegroundService, while stop clears that Handler's queue and sends
 * ACTION_STOP. On ACTION_START or a null intent, the service shows a persistent notification,
 * promotes itself to the foreground and only then registers MqttPushMessageService. onDestroy
 * unregisters it, so the connection lasts exactly as long as the service.
 */
package com.taltalia.qvfun.push.mqtt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.taltalia.qvfun.core.R
import com.taltalia.qvlib.util.LogUtil

class MqttKeepAliveService : Service() {

    companion object {
        private const val TAG = "MqttKeepAliveService"
        const val CHANNEL_ID = "mqtt_push_service_channel"
        private const val CHANNEL_NAME = "MQTT PUSH SERVICE"
        /**
         * Every startForeground call reuses this id, so repeated starts replace one notification
         * instead of adding more.
         */
        private const val NOTIFICATION_ID = 2001

        const val ACTION_START = "com.taltalia.qvfun.push.mqtt.ACTION_START"
        const val ACTION_STOP = "com.taltalia.qvfun.push.mqtt.ACTION_STOP"

        // 用于在主线程启动/停止服务的 Handler
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * 启动服务 - 延迟500ms启动
         */
        fun start(context: Context) {
            LogUtil.i(TAG, "start MqttKeepAliveService")

            // 延迟500ms启动服务
            mainHandler.postDelayed({
                try {
                    val intent = Intent(context, MqttKeepAliveService::class.java).apply {
                        action = ACTION_START
                    }
                    ContextCompat.startForegroundService(context, intent)
                } catch (e: Exception) {
                    LogUtil.e(TAG, "Failed to start MqttKeepAliveService: ${e.message}")
                }
            }, 500)
        }

        /**
         * 停止服务
         */
        fun stop(context: Context) {
            LogUtil.i(TAG, "stop MqttKeepAliveService")

            // 在主线程发送停止指令
            // A start still waiting out its 500 ms is dropped, so it cannot run after this stop.
            mainHandler.removeCallbacksAndMessages(null)
            mainHandler.post {
                try {
                    val intent = Intent(context, MqttKeepAliveService::class.java).apply {
                        action = ACTION_STOP
                    }
                    // Plain startService fits here because the stop branch never calls
                    // startForeground, which startForegroundService would demand.
                    context.startService(intent)
                } catch (e: Exception) {
                    LogUtil.e(TAG, "Failed to stop MqttKeepAliveService: ${e.message}")
                }
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null // 不绑定模式
    }

    override fun onCreate() {
        super.onCreate()
        LogUtil.i(TAG, "onCreate")
        // The channel must exist before onStartCommand builds a notification naming CHANNEL_ID,
        // and onCreate runs before the first onStartCommand.
        createNotificationChannel()
    }

    override fun onDestroy() {
        LogUtil.i(TAG, "onDestroy")
        // 服务停止时同步停止MQTT连接
        MqttPushMessageService.unregister()
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        LogUtil.i(TAG, "onStartCommand, action: ${intent?.action}")

        // A null intent, as delivered on a sticky restart, starts the service again.
        when (intent?.action) {
            ACTION_START, null -> {
                try {
                    // 创建前台服务通知
                    val notification = createServiceNotification()

                    // 启动前台服务
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // From Android 14 on, startForeground takes a foreground service type;
                        // this one declares remote messaging.
                        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
                    } else {
                        startForeground(NOTIFICATION_ID, notification)
                    }

                    // 前台服务启动成功后，启动MQTT连接
                    MqttPushMessageService.register(this)
                } catch (e: Exception) {
                    LogUtil.e(TAG, "Failed to start foreground: ${e.message}")
                    // If promotion throws, MQTT is never registered and the service ends, and
                    // onDestroy still calls unregister.
                    stopSelf()
                }
            }
            ACTION_STOP -> {
                // 先停止前台服务，再停止自身
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                // START_NOT_STICKY keeps the system from recreating the service after this stop.
                // Any other action falls through to START_STICKY without promoting the service.
                return START_NOT_STICKY
            }
        }
        return START_STICKY
    }

    /**
     * 创建通知渠道
     */
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            setShowBadge(false)
            // Public visibility shows the full notification on the lock screen.
            setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
            enableLights(true)
            enableVibration(true)
        }
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
    }

    /**
     * 创建服务通知
     */
    private fun createServiceNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.key_push_service_running))
            .setSmallIcon(R.drawable.ic_icon_app)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setShowWhen(false)
            .build()
    }
}
