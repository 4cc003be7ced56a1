/*
 * Clears every notification this app has posted, through NotificationManagerCompat.cancelAll.
 */
package com.taltalia.qvfun.push

import android.content.Context
import androidx.core.app.NotificationManagerCompat

object PushHelper {

    fun CancelAllNotify(context: Context) {
        NotificationManagerCompat.from(context).cancelAll()
    }
}
