/*
 * Runs a callback once after a delay, scheduled on construction through a Handler tied to the
 * creating thread's Looper, unless cancel is called first.
 */
package com.taltetix.rhaconnect.timeout

import android.os.Handler

class Timeout(delayMs: Long, timeoutCallback: () -> Unit) {

    private val handler = Handler()

    init {
        handler.postDelayed({ timeoutCallback() }, delayMs)
    }

    fun cancel() {
        // A null token removes every pending post on this instance's own handler, so only this
        // timeout's callback is dropped.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        const val TWO_SECONDS = 2000L
        const val FIVE_SECONDS = 5000L
        const val TEN_SECONDS = 10000L
        const val FIFTEEN_SECONDS = 15000L
        const val THIRTY_SECONDS = 30000L
    }
}
