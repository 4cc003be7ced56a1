/*
 * Debounces actions against the elapsedRealtime of the last accepted call.
 */
package com.taltalia.qvlib.util

import android.os.SystemClock

class QvClickFilter(private val interval: Long) {

    private var lastClickTime = 0L

    /** true while less than [interval] has passed since the kept time; else keeps now. */
    fun filter(): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Rejected calls keep the old time. With interval 500, calls at 1000, 1300 and 1600 ms
        // give false, true, false.
        if (now - lastClickTime < interval) return true
        lastClickTime = now
        return false
    }

    fun resetLastClickTime() {
        lastClickTime = SystemClock.elapsedRealtime()
    }
}
