/*
 * Robolectric tests for the scan-and-connect flow: they install StandInHeadphones models, launch
 * the app, let the scanning screen run for a span of app time, and check which home screen opens
 * and what DeviceData recorded. Bell connects over BR/EDR (transportType 1, classic address), and
 * Kelvin and Maxwell over BLE (transportType 0, BLE address). The other tests drive the failure
 * paths: no devices, unreachable headphones that end on the error screen, a mismatched advertised
 * hash, a hang-up midway, a legacy product prompt and Bluetooth switched off. toScanningWith
 * prepares a single pair before launch, and nextWithin polls for the next activity the scanning
 * screen starts.
 */
package com.taltetix.rhaconnect.activities.scanning

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.ErrorHandlingActivity
import com.taltetix.rhaconnect.activities.OnboardingActivity
import com.taltetix.rhaconnect.activities.devices.bell.BellHomeScreenActivity
import com.taltetix.rhaconnect.activities.devices.kelvin.KelvinHomeScreenActivity
import com.taltetix.rhaconnect.activities.devices.maxwell.MaxwellHomeScreenActivity
import com.taltetix.rhaconnect.activities.settings.faq.FAQActivity
import com.taltetix.rhaconnect.blescanning.ScanningManager
import com.taltetix.rhaconnect.devices.DeviceData
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInHeadphones
import standin.StandInHeadphones.Model
import java.io.File

/** Issue 4: from the launcher, scan for the stand-in headphones, connect over each model's transport, and the error paths. */
@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    @Before
    fun setUp() = AppDriver.setUp()

    @After
    fun tearDown() = AppDriver.tearDown()

    /**
     * Returns the text as a String so it can be compared with getString results.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as hidden.
     */
    private fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun kelvinOverBleReachesItsHomeScreen() {
        val home = AppDriver.toHome(Model.KELVIN)
        val kelvin = StandInHeadphones.get(Model.KELVIN)
        assertTrue(home.javaClass.name, home is KelvinHomeScreenActivity)
        // BLE: the service was bound to the advertiser's address; the battery came from the GATT Battery Level
        assertEquals(0, DeviceData.transportType)
        assertEquals(kelvin.bleAddress, DeviceData.macAddress)
        // Over BLE the one battery value ends up in primaryBatteryLevel and equals the headphones'
        // left value.
        assertEquals(kelvin.batteryLeft, DeviceData.primaryBatteryLevel)
        assertTrue(kelvin.isConnected)
    }

    @Test
    fun bellOverBrEdrReachesItsHomeScreen() {
        val home = AppDriver.toHome(Model.BELL)
        val bell = StandInHeadphones.get(Model.BELL)
        assertTrue(home.javaClass.name, home is BellHomeScreenActivity)
        // BR/EDR: RFCOMM to the classic address whose hash the advertisement carries; both buds' batteries stored
        assertEquals(1, DeviceData.transportType)
        assertEquals(bell.classicAddress, DeviceData.macAddress)
        assertTrue(bell.isConnected)
        // Comparing two lists checks both values and their order: left goes to primary, right goes
        // to secondary.
        assertEquals(listOf(bell.batteryLeft, bell.batteryRight), listOf(DeviceData.primaryBatteryLevel, DeviceData.secondaryBatteryLevel))
    }

    @Test
    fun scanListsThreeModelsAndMaxwellConnectsOverBleFromTheList() {
        AppDriver.readyPhone()
        StandInHeadphones.install(Model.BELL, Model.KELVIN, Model.MAXWELL)
        val scanning = AppDriver.next(AppDriver.launch()) as ScanningActivity
        // Six seconds of app time lets the scan run and the list fill before the rows are read.
        AppDriver.settle(6000)
        val list = scanning.findViewById<RecyclerView>(R.id.scanning_recyclerview)
        assertTrue(visible(scanning, R.id.scanning_recyclerview))
        assertFalse(visible(scanning, R.id.scanning_how_to_connect_button))
        // findViewHolderForAdapterPosition is null for rows that are not laid out, so every row
        // must be on screen for this to pass.
        val names = (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.item_scanning_text).text.toString()
        }
        // Both sides are sorted, so the check does not depend on row order.
        assertEquals(StandInHeadphones.all.map { it.name }.sorted(), names.sorted())
        // three classic connections: nothing connects until the user taps a row
        assertFalse(StandInHeadphones.all.any { it.isConnected })

        // Tapping Maxwell's row must connect only that model, and the other two stay disconnected.
        val home = AppDriver.connect(scanning, Model.MAXWELL)
        val maxwell = StandInHeadphones.get(Model.MAXWELL)
        assertTrue(home.javaClass.name, home is MaxwellHomeScreenActivity)
        assertEquals(0, DeviceData.transportType)
        assertEquals(maxwell.bleAddress, DeviceData.macAddress)
        assertEquals(maxwell.batteryLeft, DeviceData.primaryBatteryLevel)
        assertFalse(StandInHeadphones.get(Model.BELL).isConnected || StandInHeadphones.get(Model.KELVIN).isConnected)
    }

    @Test
    fun noDevicesShowsHowToConnectAndRescans() {
        AppDriver.readyPhone()
        val scanning = AppDriver.next(AppDriver.launch()) as ScanningActivity
        AppDriver.settle(6000)
        // With nothing found, the searching text shows no_classic_connection and the
        // how-to-connect button replaces the list.
        assertEquals(scanning.getString(R.string.no_classic_connection), text(scanning, R.id.scanning_searching_text))
        assertTrue(visible(scanning, R.id.scanning_how_to_connect_button))
        assertFalse(visible(scanning, R.id.scanning_recyclerview))

        // How to connect: its Settings button opens the phone's Bluetooth settings, the cross closes it
        AppDriver.click(scanning, R.id.scanning_how_to_connect_button)
        assertTrue(visible(scanning, R.id.scanning_fragment_container))
        AppDriver.click(scanning, R.id.how_to_connect_settings_button)
        // nextStartedActivity removes the recorded intent as it returns it, so it is read only
        // once.
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(scanning).nextStartedActivity.action)
        AppDriver.click(scanning, R.id.how_to_connect_cross)
        assertFalse(visible(scanning, R.id.scanning_fragment_container))

        // the image rescans; after 10 s with nothing found the no-devices screen is back
        AppDriver.click(scanning, R.id.scanning_no_connection_image)
        // Right after the tap the scan is running and the text shows locating_device.
        assertEquals(scanning.getString(R.string.locating_device), text(scanning, R.id.scanning_searching_text))
        assertTrue(ScanningManager.isScanning())
        // 11000 ms leaves a second of margin past the end of the scan, after which the empty state
        // returns.
        AppDriver.idle(11000)
        assertFalse(ScanningManager.isScanning())
        assertEquals(scanning.getString(R.string.no_classic_connection), text(scanning, R.id.scanning_searching_text))
    }

    /** Launcher -> scanning with one pair of headphones, set up by [prepare] (e.g. silent or unreachable). */
    private fun toScanningWith(model: Model, prepare: (StandInHeadphones) -> Unit): ScanningActivity {
        AppDriver.readyPhone()
        // single() fails the test if install returned more than one pair, and prepare runs before
        // launch so the app's first scan already sees the change.
        prepare(StandInHeadphones.install(model).single())
        return AppDriver.next(AppDriver.launch()) as ScanningActivity
    }

    /** Runs until [scanning] starts another activity (null if none in [seconds] of app time). */
    private fun nextWithin(scanning: Activity, seconds: Int): Activity? {
        // Each step settles 20 ms and then idles 1000 ms, so seconds roughly counts app seconds.
        repeat(seconds) {
            AppDriver.settle(20)
            AppDriver.idle(1000)
            // peek leaves the intent in place for next to take. The return leaves nextWithin
            // itself, because repeat and let are inline.
            shadowOf(scanning).peekNextStartedActivity()?.let { return AppDriver.next(scanning) }
        }
        return null
    }

    @Test
    fun unreachableHeadphonesGiveTheRetryThenTheErrorScreen() {
        val scanning = toScanningWith(Model.MAXWELL) { it.unreachable = true }
        var retries = 0
        var error: Activity? = null
        // Up to 60 half-second steps, about 30 s. return@repeat only skips the current iteration,
        // so after the error screen the remaining steps do nothing.
        repeat(60) {
            if (error != null) return@repeat
            AppDriver.settle(20)
            AppDriver.idle(500)
            // Every step that shows the soft-failure message adds one, so a single retry can count
            // more than once; the test only needs a count above zero.
            if (text(scanning, R.id.scanning_searching_text) == scanning.getString(R.string.scanning_soft_failure_message)) retries++
            shadowOf(scanning).peekNextStartedActivity()?.let { error = AppDriver.next(scanning) }
        }
        assertTrue(retries > 0)
        assertTrue(error?.javaClass?.name, error is ErrorHandlingActivity)
        // The error extra records three failed attempts.
        assertEquals("Connection failed 3x", error!!.intent.getStringExtra("error message"))
        assertEquals(scanning.getString(R.string.pre_connection_error_body), text(error!!, R.id.error_message))
    }

    @Test
    fun errorScreenEmailsTheZippedLog() {
        val scanning = toScanningWith(Model.MAXWELL) { it.unreachable = true }
        // Waits up to 40 s of app time; if no screen starts, the cast of null fails.
        val error = nextWithin(scanning, 40) as ErrorHandlingActivity
        val mail = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
        // Registers a handler for a mailto SENDTO intent, so the app's lookup for a mail app finds
        // one.
        shadowOf(AppDriver.app.packageManager).addResolveInfoForIntent(mail, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "mail.app"; name = "mail.app.Compose" }
        })

        AppDriver.click(error, R.id.error_button_email)
        val sent = shadowOf(error).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sent.action)
        assertEquals("mailto", sent.data!!.scheme)
        val subject = sent.getStringExtra(Intent.EXTRA_SUBJECT)!!
        // The support id is the 14 digits after '#' in the subject, and the body must contain the
        // same id.
        val supportId = Regex("#(\\d{14})").find(subject)!!.groupValues[1]
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains(supportId))
        // the log, AES-encrypted in <support id>.zip; the plain copy is gone
        @Suppress("DEPRECATION")
        val zip = File(sent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!)
        // The attachment's path is read straight from the file Uri, and the zip must be named
        // after the support id.
        assertEquals("$supportId.zip", zip.name)
        // single() requires exactly one entry in the archive.
        val entry = ZipFile(zip).fileHeaders.single()
        assertEquals("error_log.txt", entry.fileName)
        assertTrue(entry.isEncrypted)
        assertEquals(EncryptionMethod.AES, entry.encryptionMethod)
        assertTrue(entry.uncompressedSize > 0)
        // The unencrypted log beside the zip must be gone once it has been zipped.
        assertFalse(File(zip.parentFile, "error_log.txt").exists())

        // back from the mail app: scanning again
        AppDriver.leaveAndReturn(error)
        // Coming back from the mail app starts ScanningActivity.
        assertEquals(ScanningActivity::class.java.name, shadowOf(error).nextStartedActivity.component!!.className)
    }

    @Test
    fun wrongHashIsNotMatchedWithTheClassicConnection() {
        AppDriver.readyPhone()
        // The advertised hash does not match the classic address, so the scan cannot pair this
        // advertiser with the classic connection.
        val kelvin = StandInHeadphones.add(Model.KELVIN, advertisedHash = 0x12345678)
        val scanning = AppDriver.next(AppDriver.launch()) as ScanningActivity
        AppDriver.settle(6000)
        // the scan ran and found nothing it could match
        assertEquals(ScanningManager.ScanningState.FINISHED, ScanningManager.scanningState)
        assertEquals(0, scanning.devicesAdapter.itemCount)
        assertFalse(kelvin.isConnected)
        assertNull(shadowOf(scanning).peekNextStartedActivity())
    }

    @Test
    fun headphonesHangingUpMidwayAreConnectedAgain() {
        val scanning = toScanningWith(Model.BELL) { it.silent = true }
        val bell = StandInHeadphones.get(Model.BELL)
        // the RFCOMM link comes up, the battery request goes unanswered: the headphones hang up
        repeat(300) { if (!bell.isConnected) AppDriver.settle(20) }
        assertTrue(bell.isConnected)
        bell.disconnect()
        // Answers are turned back on only after the hang-up, so the app's next attempt gets
        // replies.
        bell.silent = false
        AppDriver.settle(100)
        assertFalse(bell.isConnected)
        // No screen has started yet, so a home screen that opens later comes from a new
        // connection.
        assertNull(shadowOf(scanning).peekNextStartedActivity())

        // Up to 60 s for the app to reconnect and open Bell's home screen.
        val home = nextWithin(scanning, 60)
        assertTrue(home?.javaClass?.name, home is BellHomeScreenActivity)
        assertTrue(bell.isConnected)
    }

    @Test
    fun legacyProductGetsItsPrompt() {
        AppDriver.readyPhone()
        // A legacy device advertising by name should bring up a dialog that names it.
        StandInHeadphones.addLegacy("RHA TrueConnect")
        val scanning = AppDriver.next(AppDriver.launch())!!
        AppDriver.idle(6000)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(scanning.getString(R.string.legacy_product_title), dialog.findViewById<TextView>(R.id.rha_dialog_title).text.toString())
        assertTrue(dialog.findViewById<TextView>(R.id.rha_dialog_body).text.contains("RHA TrueConnect"))

        // The dialog's negative button opens the FAQ screen.
        dialog.findViewById<View>(R.id.rha_dialog_negative).performClick()
        AppDriver.idle()
        assertEquals(FAQActivity::class.java.name, shadowOf(scanning).nextStartedActivity.component!!.className)
    }

    @Test
    fun bluetoothTurnedOffReturnsToOnboarding() {
        val scanning = AppDriver.toScanning(Model.BELL, Model.KELVIN)
        AppDriver.bluetoothOn(false)
        // The broadcast is sent explicitly with STATE_OFF so that the scanning screen's receiver
        // sees the change.
        scanning.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        AppDriver.idle()
        // The screen hands off to onboarding and finishes itself.
        assertTrue(AppDriver.next(scanning) is OnboardingActivity)
        assertTrue(scanning.isFinishing)
    }
}
