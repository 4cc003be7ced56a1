// Stand-in for the maker's SDK for its own server, which is not rebuilt: reconnect() only logs.
package com.taltalia.openapi

import android.util.Log

class QvOpenSDK private constructor() {

    companion object {
        private val INSTANCE = QvOpenSDK()

        fun getInstance() = INSTANCE
    }

    fun reconnect() {
        Log.i("QvOpenSDK", "reconnect")
    }
}
