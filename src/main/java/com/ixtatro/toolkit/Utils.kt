/*
 * Runs a block once on the main thread's next idle, because returning false unregisters the
 * handler.
 */
package com.ixtatro.toolkit

import android.os.Looper

object Utils {

    fun addIdleMainHandler(block: () -> Unit) {
        Looper.getMainLooper().queue.addIdleHandler {
            block()
            false
        }
    }

    fun isNullOrEmpty(s: String?) = s.isNullOrEmpty()

}
