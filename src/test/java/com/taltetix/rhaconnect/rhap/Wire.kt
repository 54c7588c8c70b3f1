package com.taltetix.rhaconnect.rhap

import android.app.Activity
import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.devices.DeviceData
import org.robolectric.Shadows.shadowOf
import standin.StandInHeadphones
import timber.log.Timber

/** Helpers for the protocol tests: packets as the stand-in saw them, the app's error reports, device replies. */
object Wire {

    /**
     * From the launcher to the home screen of the installed [model], as AppDriver.toHome, but waiting for the one-device auto-connect as
     * long as it takes on a busy machine (its scan timer runs in simulated time, which settle advances by the loop).
     */
    fun toHome(model: StandInHeadphones.Model): Activity {
        // as AppDriver.toScanning, for headphones the test installed (and may have set up) itself
        AppDriver.readyPhone()
        val scanning = AppDriver.next(AppDriver.launch()) as ScanningActivity
        AppDriver.idle(6000)
        repeat(40) {
            AppDriver.next(scanning)?.let { if (it.javaClass.simpleName.endsWith("HomeScreenActivity")) { AppDriver.settle(1000); return it } }
            AppDriver.settle(250)
        }
        return AppDriver.connect(scanning, model)
    }

    /** A version's numbers (the app drops a leading zero to match the manifest's form). */
    fun version(text: String) = text.split(".").map { it.toInt() }

    fun hex(bytes: ByteArray) = bytes.joinToString(" ") { "%02x".format(it) }

    /** vendor(2) command(2) payload, as hex: the form StandInHeadphones.received keeps (transport header removed). */
    fun packet(vendor: Int, command: Int, vararg payload: Int) =
        hex(byteArrayOf((vendor shr 8).toByte(), vendor.toByte(), (command shr 8).toByte(), command.toByte()) +
            ByteArray(payload.size) { payload[it].toByte() })

    /** Runs [action] and returns what the headphones received meanwhile, as hex. */
    fun sentDuring(phones: StandInHeadphones, action: () -> Unit): List<String> {
        val before = phones.received.size
        action()
        settle()
        return phones.received.drop(before).map { hex(it) }
    }

    /** The headphones send [command] (vendor 1636) with [payload] as if replying or notifying; the app reads it. */
    fun reply(phones: StandInHeadphones, command: Int, vararg payload: Int) {
        phones.notify(command, *payload)
        settle()
    }

    /** Lets the exchange finish: GATT (BLE) runs on the main looper; RFCOMM (BR/EDR) needs real time for its threads. */
    private fun settle() = if (DeviceData.transportType == 0) AppDriver.idle(500) else AppDriver.settle(600)

    /** The app's error reports (RhaError.handleError logs each one, SOFT or HARD, as a warning). */
    class Errors : Timber.Tree() {
        val reported = mutableListOf<String>()
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // downloads ("Dld.": the product manifest, no storage stand-in here) are not this layer's
            if (message.startsWith("handleError ") && !message.startsWith("handleError Dld.")) reported += message.removePrefix("handleError ")
        }
        fun plant() = apply { Timber.plant(this) }
        fun uproot() = Timber.uproot(this)
    }

    /** The class names of the activities [from] has started since the last call (the error screen is one). */
    fun started(from: Activity): List<String> =
        generateSequence { shadowOf(from).nextStartedActivity }.mapNotNull { it.component?.className?.substringAfterLast('.') }.toList()
}
