/*
 * Robolectric tests that drive the real application and MqttKeepAliveService through settings,
 * activity lifecycles and a live broker. They check EventBus events, log lines and shown
 * notifications. Delayed work only runs when idleFor advances the main looper's clock, which is
 * how the five-minute and 500 ms timers are tested.
 */
package com.taltalia.qvfun

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.taltalia.qvfun.publico.ExportApp
import com.taltalia.qvfun.publico.entity.AppInfo
import com.taltalia.qvfun.publico.entity.eventBus.MessageNetworkChange
import com.taltalia.qvfun.publico.ktx.VmHelper
import com.taltalia.qvfun.push.mqtt.MqttKeepAliveService
import org.eclipse.paho.client.mqttv3.MqttClient
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.Robolectric.buildService
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** The jobs, with Robolectric as the host; the push tests want the MQTT broker on 127.0.0.1:1883. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {

    private val app = RuntimeEnvironment.getApplication() as ExportApp
    private val settings = app.getSharedPreferences("sp_app", Context.MODE_PRIVATE)
    private val networkChanges = mutableListOf<Boolean>()

    @Subscribe
    fun onNetworkChange(event: MessageNetworkChange) {
        networkChanges += event.isConnected
    }

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * toString gives "null" for a notification without text, so such entries still count.
     */
    private fun texts() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    private fun startService(intent: Intent) =
        buildService(MqttKeepAliveService::class.java, intent).create().startCommand(0, 1)

    @Test
    fun infoAndReportReadTheSettingsAndTheAccount() {
        settings.edit().putBoolean("app_debug_mode", true).putString("app_service_ip", "push.example")
            .putString("app_push_mode", "mqtt").commit()
        AppInfo.getInstance().setUsername("alice")
        assertSame(app, VmHelper.application)
        assertTrue(app.getAppInfo().isAppDebugMode)
        settings.edit().putBoolean("app_debug_mode", false).commit()
        // Clearing the setting must not show through, so getAppInfo has to keep the first value it
        // read.
        assertTrue("read once", app.getAppInfo().isAppDebugMode)
        val report = app.getAppReportInfo()!!
        // The report must end with three labelled lines for the username, server address and push
        // mode, in that order.
        assertTrue(report, report.endsWith("账号信息 alice\n当前连接的服务器 push.example\n当前的推送模式 mqtt"))
    }

    @Test
    fun onlyAReturnAfterFiveMinutesResetsTheNetwork() {
        EventBus.getDefault().register(this)
        val first = buildActivity(Activity::class.java).setup().stop()
        idleFor(300_000)
        first.restart()
        idleFor(1000)
        // Returning after exactly 300 000 ms in the background must post one connected event
        // within a second.
        assertEquals(listOf(true), networkChanges)
        idleFor(300_000)
        // The second activity starts and stops while the first is still started, so only
        // first.stop() sends the app to the background.
        buildActivity(Activity::class.java).setup().stop()
        first.stop()
        idleFor(240_000)
        // 240 000 ms is under five minutes, so this return must not reset again.
        first.restart()
        idleFor(1000)
        EventBus.getDefault().unregister(this)
        assertEquals(1, networkChanges.size)
        assertEquals(1, ShadowLog.getLogs().count { it.msg == "network reset" })
    }

    @Test
    fun activityStartClearsNotifications() {
        app.getSystemService(NotificationManager::class.java)!!.notify(1, Notification())
        buildActivity(Activity::class.java).setup()
        assertEquals(listOf<String>(), texts())
    }

    @Test
    fun pushKeepAliveShowsPushedMessagesUntilStopped() {
        settings.edit().putString("app_service_ip", "127.0.0.1").commit()
        AppInfo.getInstance().setUsername("tester")
        MqttKeepAliveService.start(app)
        MqttKeepAliveService.stop(app)
        idleFor(500)
        // The service was started and then stopped at once. After 500 ms only the ACTION_STOP
        // intent was sent, because the pending start was dropped.
        assertEquals(MqttKeepAliveService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        assertNull("a stop within 500 ms drops the start", shadowOf(app).nextStartedService)
        MqttKeepAliveService.start(app)
        idleFor(499)
        // A start on its own is sent exactly 500 ms later: nothing at 499, the intent at 500.
        assertNull(shadowOf(app).nextStartedService)
        idleFor(1)
        val controller = startService(shadowOf(app).nextStartedService)
        assertEquals(listOf("Push service is running"), texts())

        val publisher = MqttClient("tcp://127.0.0.1:1883", "test-publisher", null)
        publisher.connect()
        // Retried every 100 ms, up to 50 times, because the service subscribes asynchronously and
        // a QoS 0 message sent before that is lost.
        for (i in 1..50) {
            if ("hello" in texts()) break
            publisher.publish("push/tester", "hello".toByteArray(), 0, false)
            Thread.sleep(100)
        }
        assertTrue(texts().toString(), "hello" in texts())

        MqttKeepAliveService.stop(app)
        idleFor(0)
        val service = controller.get()
        // Handled as start id 2, the stop intent must return START_NOT_STICKY and make the service
        // stop itself.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(shadowOf(app).nextStartedService, 0, 2))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse("Push service is running" in texts())
        // onDestroy must end the MQTT connection, so a QoS 1 message published afterwards must
        // never become a notification.
        controller.destroy()
        Thread.sleep(300)
        publisher.publish("push/tester", "late".toByteArray(), 1, false)
        Thread.sleep(500)
        publisher.disconnect()
        assertFalse("late" in texts())
    }

    @Test
    fun serverAddressThatCannotBeParsedStopsTheService() {
        // The trailing space gives a server URI the client rejects, and the service must stop
        // itself instead of crashing.
        settings.edit().putString("app_service_ip", "127.0.0.1 ").commit()
        val start = Intent(app, MqttKeepAliveService::class.java).setAction(MqttKeepAliveService.ACTION_START)
        assertTrue(shadowOf(startService(start).get()).isStoppedBySelf)
        val restarted = buildService(MqttKeepAliveService::class.java).create().get()
        // Android passes a null intent when it restarts a sticky service. That path must register
        // too and then stop on the same bad address.
        restarted.onStartCommand(null, 0, 1)
        assertTrue("a sticky restart registers again", shadowOf(restarted).isStoppedBySelf)
    }
}
