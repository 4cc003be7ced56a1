// Stand-in for the module-lifecycle library com.hm.lifecycle, which no registry serves. The app has
// no modules for it to hand the events on to, so each call only logs the event it got.
package com.hm.lifecycle.api

import android.content.Context
import android.util.Log

object ApplicationLifecycleManager {

    private const val TAG = "ApplicationLifecycle"

    fun init() = Log.i(TAG, "init")

    fun onCreate(context: Context) = Log.i(TAG, "onCreate ${context.packageName}")

    fun onLowMemory() = Log.i(TAG, "onLowMemory")

    fun onTerminate() = Log.i(TAG, "onTerminate")

    fun onTrimMemory(level: Int) = Log.i(TAG, "onTrimMemory $level")
}
