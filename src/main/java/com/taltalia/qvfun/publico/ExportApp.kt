/*
 * Application class that reports fixed build details and forwards process lifecycle callbacks to
 * ApplicationLifecycleManager. It also counts started activities. When that count goes from zero
 * to one after the first launch, it may reconnect QvOpenSDK and then post a network-change event,
 * depending on a QvClickFilter. The filter is reset each time the count drops back to zero.
 */
package com.taltalia.qvfun.publico

import android.app.Activity
import com.hm.lifecycle.api.ApplicationLifecycleManager
import com.taltalia.common.base.App
import com.taltalia.common.entity.ApplicationInfo
import com.taltalia.openapi.QvOpenSDK
import com.taltalia.qvfun.publico.entity.AppInfo
import com.taltalia.qvfun.publico.entity.eventBus.MessageNetworkChange
import com.taltalia.qvfun.publico.ktx.VmHelper
import com.taltalia.qvfun.publico.util.SpUtil
import com.taltalia.qvfun.push.PushHelper
import com.taltalia.qvlib.util.LogUtil
import com.taltalia.qvlib.util.QvClickFilter
import com.taltalia.qvlib.util.QvRxJavaUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus

class ExportApp : App() {

    /**
     * Stays null until the first activity start creates it, so the very first launch never
     * reconnects.
     */
    private var filterReconnect: QvClickFilter? = null
    private var startedActivityCount = 0
    /**
     * Built on the first getAppInfo call, so the debug flag is read from SpUtil once at that
     * moment and not refreshed later.
     */
    private val info by lazy {
        ApplicationInfo(
            false,
            "com.example.app",
            1776322252512L,
            SpUtil.getInstance().isAppDebugMode(),
            7,
            "3.2.3.5.7"
        )
    }

    override fun getAppInfo() = info

    override fun getAppReportInfo(): String? {
        // Formats the same fixed millisecond value that is passed to ApplicationInfo, using the
        // pattern shown.
        val appInfo =  "编译时间 ${SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.CHINA).format(
            Date(
                1776322252512L
            )
        )}\n" +
                "App application id: com.example.app\n" +
                "App Version Code: 7\n" +
                "App Version Name: 3.2.3.5.7\n"

        val username = "账号信息 ${AppInfo.getInstance().getUsername()}\n"

        val serviceIp = "当前连接的服务器 ${SpUtil.getInstance().getAppServiceIp()}\n"

        val pushMode = "当前的推送模式 ${SpUtil.getInstance().getAppPushMode()}"

        // Every part but the push mode ends with a newline, so the report has four lines and no
        // trailing newline.
        return appInfo + username + serviceIp + pushMode
    }

    override fun onCreate() {
        super.onCreate()
        ApplicationLifecycleManager.init()
        ApplicationLifecycleManager.onCreate(this)
        VmHelper.init(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        ApplicationLifecycleManager.onTerminate()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        ApplicationLifecycleManager.onLowMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        ApplicationLifecycleManager.onTrimMemory(level)
    }

    override fun onActivityStarted(activity: Activity) {
        super.onActivityStarted(activity)
        startedActivityCount++
        if (filterReconnect != null) {
            // Only the step from no started activity to one is checked, so moving between
            // activities never reconnects.
            if (startedActivityCount == 1) {
                if (!filterReconnect!!.filter()) {
                    LogUtil.i("network reset")
                    QvOpenSDK.getInstance().reconnect()
                    // The event is posted from the Wait callback, after reconnect() has already
                    // returned.
                    QvRxJavaUtils.Wait(1) {
                        EventBus.getDefault().post(
                            MessageNetworkChange(true)
                        )
                    }
                }
            }
        } else {
            // 5 * 60 * 1000 = 300000 ms is the window given to the filter.
            filterReconnect = QvClickFilter(5L * 60 * 1000)
        }
        PushHelper.CancelAllNotify(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        super.onActivityStopped(activity)
        startedActivityCount--
        if (startedActivityCount == 0) {
            // The !! holds because the count can reach zero only after a start, and every start
            // leaves filterReconnect non-null.
            filterReconnect!!.resetLastClickTime()
        }
    }
}
