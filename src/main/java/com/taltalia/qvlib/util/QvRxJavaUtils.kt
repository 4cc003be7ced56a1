/*
 * Wait runs block once on the Android main thread after the given number of seconds, using an
 * RxJava timer.
 */
package com.taltalia.qvlib.util

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

object QvRxJavaUtils {

    fun Wait(seconds: Long, block: () -> Unit) {
        Observable.timer(seconds, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe { block() }
    }
}
