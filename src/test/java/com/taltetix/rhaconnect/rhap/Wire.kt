package com.taltetix.rhaconnect.rhap

import android.app.Activity
import com.taltetix.rhaconnect.AppDriver
import org.robolectric.Shadows.shadowOf
import standin.StandInHeadphones
import timber.log.Timber

/** Helpers for the protocol tests: packets as the stand-in saw them, the app's error reports, device replies. */
object Wire {

    fun hex(bytes: ByteArray) = bytes.joinToString(" ") { "%02x".format(it) }

    /** vendor(2) command(2) payload, as hex: the form StandInHeadphones.received keeps (transport header removed). */
    fun packet(vendor: Int, command: Int, vararg payload: Int) =
        hex(byteArrayOf((vendor shr 8).toByte(), vendor.toByte(), (command shr 8).toByte(), command.toByte()) +
            ByteArray(payload.size) { payload[it].toByte() })

    /** Runs [action] and returns what the headphones received meanwhile, as hex. */
    fun sentDuring(phones: StandInHeadphones, action: () -> Unit): List<String> {
        val before = phones.received.size
        action()
        AppDriver.settle(600)
        return phones.received.drop(before).map { hex(it) }
    }

    /** The headphones send [command] (vendor 1636) with [payload] as if replying or notifying; the app reads it. */
    fun reply(phones: StandInHeadphones, command: Int, vararg payload: Int) {
        phones.notify(command, *payload)
        AppDriver.settle(600)
    }

    /** The app's error reports (RhaError.handleError logs each one, SOFT or HARD, as a warning). */
    class Errors : Timber.Tree() {
        val reported = mutableListOf<String>()
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if (message.startsWith("handleError ")) reported += message.removePrefix("handleError ")
        }
        fun plant() = apply { Timber.plant(this) }
        fun uproot() = Timber.uproot(this)
    }

    /** The class names of the activities [from] has started since the last call (the error screen is one). */
    fun started(from: Activity): List<String> =
        generateSequence { shadowOf(from).nextStartedActivity }.mapNotNull { it.component?.className?.substringAfterLast('.') }.toList()
}
