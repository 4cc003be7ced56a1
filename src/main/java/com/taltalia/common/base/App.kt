/*
 * Base Application that is also its own activity lifecycle listener. onCreate publishes the
 * instance through the companion and registers itself for the callbacks, all of which are empty
 * here so subclasses override only what they need. Subclasses supply the build info and the report
 * text.
 */
package com.taltalia.common.base

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.taltalia.common.entity.ApplicationInfo

abstract class App : Application(), Application.ActivityLifecycleCallbacks {

    companion object {
        lateinit var instance: App
            private set
    }

    abstract fun getAppInfo(): ApplicationInfo

    abstract fun getAppReportInfo(): String?

    override fun onCreate() {
        super.onCreate()
        // Set before anything reads App.instance, such as SpUtil; reading it earlier throws.
        instance = this
        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
