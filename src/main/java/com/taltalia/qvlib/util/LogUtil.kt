/*
 * Thin wrappers over android.util.Log; the one-argument i logs under the fixed tag LogUtil.
 */
package com.taltalia.qvlib.util

import android.util.Log

object LogUtil {

    private const val TAG = "LogUtil"

    fun i(msg: String) = i(TAG, msg)

    fun i(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
