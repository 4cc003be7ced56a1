/*
 * Keeps the Application passed to init; because the property is lateinit, reading application
 * before init throws.
 */
package com.taltalia.qvfun.publico.ktx

import android.app.Application

object VmHelper {

    lateinit var application: Application
        private set

    fun init(application: Application) {
        this.application = application
    }
}
