/*
 * Singleton reading settings from the private sp_app preferences file, with a default for each
 * missing key.
 */
package com.taltalia.qvfun.publico.util

import android.content.Context
import com.taltalia.common.base.App

class SpUtil private constructor() {

    companion object {
        private val INSTANCE = SpUtil()

        fun getInstance() = INSTANCE
    }

    /**
     * Looked up anew on every access via App.instance, which must already be set.
     */
    private val sp get() = App.instance.getSharedPreferences("sp_app", Context.MODE_PRIVATE)

    fun isAppDebugMode() = sp.getBoolean("app_debug_mode", false)

    fun getAppServiceIp() = sp.getString("app_service_ip", "")

    fun getAppPushMode() = sp.getString("app_push_mode", "")
}
