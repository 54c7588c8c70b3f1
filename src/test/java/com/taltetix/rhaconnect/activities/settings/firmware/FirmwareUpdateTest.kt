/*
 * Drives the app under Robolectric from the launcher into app, firmware and voice-prompt updates,
 * with storage served from a per-test copy of stubs/test/storage whose JSON manifests and binaries
 * single tests rewrite before opening a screen. The firebase.storage.* system properties set in
 * setUp point storage at that copy and set how fast it delivers bytes; some tests lower the rate
 * mid-run and rely on tearDown to clear it. The top-level helpers below the class walk the user's
 * steps in order (scanning, connect, the firmware screen, download, upgrade, reconnect) and are
 * shared with FirmwareUpdateChinaTest. Each step polls the main looper with settleUntil until its
 * screen reaches the expected state, and the view helpers search only the visible view tree.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.OnboardingActivity
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.activities.settings.voiceprompts.VoicePromptsActivity
import com.taltetix.rhaconnect.devices.DeviceData
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import standin.StandInHeadphones
import standin.StandInHeadphones.Model
import standin.UpgradeReceiver
import java.io.File

/**
 * App, firmware and voice-prompt updates (issue 7), from the launcher through the Firebase Storage stand-in (a copy
 * of stubs/test/storage per test, edited where a test needs other objects) to the headphone stand-in's upgrade side.
 */
@RunWith(RobolectricTestRunner::class)
class FirmwareUpdateTest {

    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var storage: File

    @Before
    fun setUp() {
        AppDriver.setUp()
        storage = tmp.newFolder("storage")
        File("stubs/test/storage/release").copyRecursively(File(storage, "release"))
        System.setProperty("firebase.storage.root", storage.path)
        // 1 KB of firmware takes half a second: the progress is on screen before the file is complete
        System.setProperty("firebase.storage.bytesPerSecond", "2048")
        AppDriver.preferences().edit().putBoolean("bell first run", true).putBoolean("kelvin first run", true).commit()
    }

    @After
    fun tearDown() {
        // Cleared after every test because system properties are JVM-wide: largerFirmware and two
        // tests change the rate mid-test, and the next test must start from setUp's values.
        System.clearProperty("firebase.storage.root")
        System.clearProperty("firebase.storage.bytesPerSecond")
        AppDriver.tearDown()
    }

    @Test
    fun newerAppInTheStoreShowsTheHelpBadgeAndTheStoreLink() {
        // Raising androidPlayStoreVersion in the app manifest is what offers a newer app; the
        // firmware is already at the offered version, so the badge can come only from the app
        // check.
        editJson("config/rhaconnect/1.0.0/1.0.0/rhaconnect-manifest-android-1.0.0.json") { it.put("androidPlayStoreVersion", "1.0.1") }
        StandInHeadphones.install(Model.KELVIN).first().firmwareVersion = "01.04.00.00" // no firmware update: the badge is the app's
        val home = connect(scanning(), Model.KELVIN)
        AppDriver.leaveAndReturn(home) // back on the home screen
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.help_icon_notification).visibility)

        AppDriver.click(home, R.id.help_icon_button)
        val help = AppDriver.next(home)!!
        assertNotNull(findText(help, "Update available")) // under About
        tap(help, "About")
        val about = AppDriver.next(help)!!
        tap(about, "App version")
        val store = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertTrue(store.dataString!!, store.dataString!!.startsWith("market://details?id="))
    }

    @Test
    fun appBelowTheProductsMinimumIsAskedToUpdateBeforeTheFirmware() {
        editJson("config/rhaconnect/1.0.0/1.0.0/rhaconnect-manifest-android-1.0.0.json") { it.put("androidPlayStoreVersion", "1.1.0") }
        // The store and the product's minimum are both 1.1.0; going by the test's name the running
        // app is below that, so the firmware screen's main button asks for the app update instead
        // of a download.
        editJson("products/truecontrol/1/truecontrol-manifest-1.0.0.json") { it.put("minimumAppVersion", "1.1.0") }
        val screen = firmwareScreen(Model.BELL)

        assertEquals("Update app", screen.findViewById<TextView>(R.id.firmware_update_general_button).text)
        assertNotNull(findText(screen, screen.getString(R.string.update_firmware_title)))
        AppDriver.click(screen, R.id.firmware_update_general_button)
        assertTrue(shadowOf(screen).nextStartedActivity.dataString!!.startsWith("market://"))
    }

    @Test
    fun bellFirmwareUpdate() {
        // Done before the screen is opened, so the larger binary and its manifest are what the app
        // finds in storage.
        largerFirmware("truecontrol", "02.01.00.00")
        val bell = StandInHeadphones.install(Model.BELL).first()
        bell.batteryRight = 40
        val screen = firmwareScreen(Model.BELL)
        assertNotNull(findText(screen, "Firmware 02.01.00.00"))
        assertNotNull(findText(screen, "Improves the stability of the Bluetooth connection."))
        // 16 384 bytes in whole megabytes is 0.015 MB, shown as 0 MB.
        assertNotNull(findText(screen, "Size: 0 MB"))

        download(screen)
        assertTrue(File(screen.cacheDir, "truecontrol-02.01.00.00.bin").isFile)

        // earbuds: both buds must be charged to 50 %
        AppDriver.click(screen, R.id.firmware_update_general_button)
        // batteryRight 40 is under the 50 % rule, so the first attempt stops at this dialog.
        assertDialog("Battery too low").dismiss()
        bell.batteryRight = 80
        // Leaving and returning, then settling, lets the screen pick up the new battery level of
        // 80 before the button is tapped again.
        AppDriver.leaveAndReturn(screen)
        AppDriver.settle(500)
        AppDriver.click(screen, R.id.firmware_update_general_button)
        // Declining the battery-optimisation prompt still leads on to the begin dialog.
        assertDialog(screen.getString(R.string.update_battery_optimisation_dialog_text)).clickNegative()
        assertDialog(screen.getString(R.string.update_begin_dialog_title)).clickPositive()

        val onboarding = upgrade(screen)
        assertEquals("02.01.00.00", bell.firmwareVersion)
        assertEquals("02.01.00.00", reconnect(onboarding, Model.BELL).let { DeviceData.firmwareVersion })
    }

    @Test
    fun kelvinFirmwareUpdate() {
        largerFirmware("atlas", "01.04.00.00")
        val kelvin = StandInHeadphones.install(Model.KELVIN).first()
        // 49 sits one under the 50 % threshold: this tests the boundary, refused at 49 and passed
        // at 50.
        kelvin.batteryLeft = 49
        val screen = firmwareScreen(Model.KELVIN)
        assertNotNull(findText(screen, "Firmware 01.04.00.00"))
        download(screen)

        AppDriver.click(screen, R.id.firmware_update_general_button)
        assertDialog("Battery too low").dismiss()
        kelvin.batteryLeft = 50
        AppDriver.leaveAndReturn(screen)
        AppDriver.settle(500)
        // For the Kelvin no battery-optimisation or begin dialog is answered; this click leads
        // straight to the upload that upgrade() waits for.
        AppDriver.click(screen, R.id.firmware_update_general_button)

        val onboarding = upgrade(screen)
        assertEquals("01.04.00.00", reconnect(onboarding, Model.KELVIN).let { DeviceData.firmwareVersion })
    }

    @Test
    fun cancelDuringDownloadAndDuringUpgrade() {
        // At 512 bytes per second the 1 KB sample takes about two seconds, long enough to cancel
        // after 300 ms.
        System.setProperty("firebase.storage.bytesPerSecond", "512")
        val kelvin = StandInHeadphones.install(Model.KELVIN).first()
        val screen = firmwareScreen(Model.KELVIN)

        AppDriver.click(screen, R.id.firmware_update_general_button)
        AppDriver.settle(300)
        AppDriver.click(screen, R.id.firmware_update_download_cancel_button)
        assertDialog("Cancel download?").clickPositive()
        // 2500 ms outlasts the remaining transfer time, so a download still running after the
        // cancel would have written the file by now.
        AppDriver.settle(2500)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.firmware_update_general_button).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.firmware_update_download_cancel_button).visibility)
        assertFalse(File(screen.cacheDir, "atlas-01.04.00.00.bin").exists())
        // Forgets the cancel dialog so the later assertDialog cannot match it as the latest
        // dialog.
        ShadowDialog.reset()

        download(screen)
        kelvin.silent = true // the headphones go quiet: the upload hangs at its start
        AppDriver.click(screen, R.id.firmware_update_general_button)
        AppDriver.settle(500)
        // Back while the upload hangs asks to stop it; silent is turned off before answering so
        // the abort command reaches the headphones.
        screen.onBackPressed()
        kelvin.silent = false
        assertDialog(screen.getString(R.string.upgrade_stop_firmware_upload_dialog_title)).clickPositive()
        AppDriver.settle(500)
        assertTrue(kelvin.receivedCommands.contains(UpgradeReceiver.COMMAND_ABORT))
        AppDriver.idle(3000)
        assertTrue(screen.isFinishing)
        // The firmware version is unchanged from the installed one, so the abort left the
        // headphones as they were.
        assertEquals("01.03.00.00", kelvin.firmwareVersion)
    }

    @Test
    fun downloadIsRefusedWhenCorruptedMissingOrStalled() {
        val firmware = file("products/atlas/1/atlas-01.04.00.00.bin")
        val good = firmware.readBytes()
        // Only the last byte changes, so the size stays right and only the content check can
        // reject the file; Byte plus 1 is an Int and toByte() wraps, e.g. 0x7F becomes -128.
        firmware.writeBytes(good.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() })
        val screen = firmwareScreen(Model.KELVIN)

        AppDriver.click(screen, R.id.firmware_update_general_button)
        AppDriver.settle(1500)
        assertDialog("Download failed").clickSingle()
        assertFalse(File(screen.cacheDir, "atlas-01.04.00.00.bin").exists())

        // With the object deleted the request has nothing to return, so the same failure dialog
        // follows.
        firmware.delete()
        AppDriver.click(screen, R.id.firmware_update_general_button)
        AppDriver.settle(500)
        assertDialog("Download failed").clickSingle()

        // the file comes in one chunk and then no more progress for 30 s
        firmware.writeBytes(good)
        // At 10 bytes per second the 1 KB sample would take about 100 s, well past the timeout.
        System.setProperty("firebase.storage.bytesPerSecond", "10")
        AppDriver.click(screen, R.id.firmware_update_general_button)
        AppDriver.settle(300)
        // 31 s of idle time passes the 30 s no-progress limit by one second.
        AppDriver.idle(31_000)
        assertDialog("Download timed out").clickSingle()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.firmware_update_general_button).visibility)
    }

    @Test
    fun earbudsNeedBothBudsConnected() {
        StandInHeadphones.install(Model.BELL).first().rightBud = 2 // the right bud stays in the case
        val screen = firmwareScreen(Model.BELL)
        download(screen)
        AppDriver.click(screen, R.id.firmware_update_general_button)
        // A bud missing from the case check is reported with the same battery dialog as a low
        // charge.
        assertDialog("Battery too low")
        // receivedCommands records what the headphones got; the start command must not be among
        // them.
        assertTrue(StandInHeadphones.get(Model.BELL).receivedCommands.none { it == UpgradeReceiver.COMMAND_START })
    }

    @Test
    fun upgradeErrorsAreReported() {
        val kelvin = StandInHeadphones.install(Model.KELVIN).first()
        // refuse names the upgrade command the headphones reject, here the verify step, so the
        // update fails.
        kelvin.upgrade.refuse = UpgradeReceiver.COMMAND_VERIFY
        val screen = firmwareScreen(Model.KELVIN)
        download(screen)
        AppDriver.click(screen, R.id.firmware_update_general_button)
        AppDriver.settle(2000)
        // The board's error text appears as a toast alongside the failure dialog.
        assertEquals("BOARD ERROR", ShadowToast.getTextOfLatestToast())
        assertDialog("Update failed").clickSingle()
        assertEquals("01.03.00.00", kelvin.firmwareVersion)
        // The app's upgrading flag must be cleared after the failure.
        assertFalse(DeviceData.isUpgrading)
    }

    @Test
    fun bellVoicePromptLanguageChange() {
        val bell = StandInHeadphones.install(Model.BELL).first()
        bell.firmwareVersion = "02.01.00.00" // up to date: a language change needs no firmware update first
        val home = connect(scanning(), Model.BELL)
        val screen = downloadVoicePrompt(home)

        AppDriver.click(screen, R.id.settings_voice_prompt_general_button)
        assertDialog(screen.getString(R.string.update_voice_prompt_begin_dialog_title)).clickPositive()
        val onboarding = upgrade(screen)
        assertNotNull(findText(onboarding, "Your device now speaks French."))
        reconnect(onboarding, Model.BELL)
        assertEquals(2, bell.language)
        assertEquals("French", DeviceData.currentLanguage)
    }

    // ---- storage ----

    private fun file(path: String) = File(storage, "release/$path")

    /** A 16 KB firmware (the sample's header and bytes, then zeros), so that download and upload take several steps. */
    private fun largerFirmware(product: String, version: String, size: Int = 16 * 1024) {
        val bin = file("products/$product/1/$product-$version.bin")
        // copyOf(size) keeps the sample's bytes and pads with zeros up to size; a sample longer
        // than size would be cut.
        val bytes = bin.readBytes().copyOf(size)
        bin.writeBytes(bytes)
        // SHA-256 of the padded bytes as lower-case hex, two digits per byte (byte 0x0a gives
        // "0a"), 64 characters in all; the manifest must carry it for the download to pass its
        // content check.
        val hash = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        editJson("products/$product/1/$product-manifest-1.0.0.json") {
            it.put("firmwareHash", hash)
            // Written as a string, like the version values in the manifests.
            it.put("firmwareSize", size.toString())
        }
        // Twice the size per second: 16 KB downloads in about half a second, as the 1 KB sample
        // does at setUp's 2048.
        System.setProperty("firebase.storage.bytesPerSecond", (size * 2).toString())
    }

    private fun editJson(path: String, edit: (JSONObject) -> Unit) {
        val json = JSONObject(file(path).readText())
        edit(json)
        // Writes the edited JSON back with two-space indentation over the same file.
        file(path).writeText(json.toString(2))
    }
}

// ---- the user's steps, shared with FirmwareUpdateChinaTest ----

internal fun scanning(): ScanningActivity {
    // readyPhone runs before launch; next() must return the scanning screen or the cast fails, and
    // 6000 ms of idle lets its scan run.
    AppDriver.readyPhone()
    val scanning = AppDriver.next(AppDriver.launch()) as ScanningActivity
    AppDriver.idle(6000)
    return scanning
}

/** Launcher -> home of [model] (installed unless the test did) -> the firmware screen. */
internal fun firmwareScreen(model: Model): FirmwareUpdateVersionActivity {
    // Installs the model only when none is present, so headphones a test configured first are
    // kept.
    if (StandInHeadphones.all.none { it.model == model }) StandInHeadphones.install(model)
    val home = connect(scanning(), model)
    AppDriver.settle(1000)
    // Bell and Kelvin reach the screen by different routes; both must end on
    // FirmwareUpdateVersionActivity or the cast fails.
    val screen = if (model == Model.BELL) {
        // the home screen offers the update full screen when it comes back to the front
        AppDriver.leaveAndReturn(home)
        AppDriver.click(home, R.id.update_firmware_fragment_button)
        AppDriver.next(home)
    } else {
        // Help > About > Firmware version
        AppDriver.click(home, R.id.help_icon_button)
        val help = AppDriver.next(home)!!
        tap(help, "About")
        val about = AppDriver.next(help)!!
        tap(about, "Firmware version")
        AppDriver.next(about)
    } as FirmwareUpdateVersionActivity
    // Wi-Fi is announced once the screen is open, so its network callback is registered to hear
    // it.
    wifiOn()
    return screen
}

/** Downloads the firmware, up to the battery step; [progressShown]: the progress is seen on the way. */
internal fun download(screen: FirmwareUpdateVersionActivity, progressShown: Boolean = true) {
    AppDriver.click(screen, R.id.firmware_update_general_button)
    // Keeps the highest progress over all polls, since the bar may be hidden or reset once the
    // download ends.
    var progress = 0
    settleUntil {
        screen.findViewById<ProgressBar>(R.id.fragment_firmware_download_progress)
            ?.takeIf { it.visibility == View.VISIBLE }?.let { progress = maxOf(progress, it.progress) }
        // Done when the battery step's text appears, which follows a finished download.
        findText(screen, "Check battery") != null
    }
    // With progressShown false a run where the bar never moved still passes.
    assertTrue("download progress $progress", progress > 0 || !progressShown)
}

/** The upload runs to the end, with its progress shown; the app goes back to onboarding, showing completion. */
internal fun upgrade(screen: Activity): OnboardingActivity {
    var progress = 0
    settleUntil {
        // ?.let skips polls on which the bar is absent; the screen finishing ends the wait.
        screen.findViewById<ProgressBar>(R.id.firmware_upload_feature_update_progress)?.let { progress = maxOf(progress, it.progress) }
        screen.isFinishing
    }
    assertTrue("upload progress $progress", progress > 0)
    // Robolectric keeps the scanning screen running, and it may start a home screen too: pick onboarding
    val started = generateSequence { shadowOf(screen).nextStartedActivity }.toList()
    val onboarding = AppDriver.start(started.last { it.component?.className == OnboardingActivity::class.java.name }) as OnboardingActivity
    // The completion state is recognised by firmware_update_button being present.
    assertNotNull(onboarding.findViewById(R.id.firmware_update_button))
    return onboarding
}

/** From the completion screen back to the headphones' home screen. */
internal fun reconnect(onboarding: OnboardingActivity, model: Model): Activity {
    // The completion button leads to scanning, which then connects through AppDriver.connect.
    AppDriver.click(onboarding, R.id.firmware_update_button)
    val scanning = AppDriver.next(onboarding) as ScanningActivity
    AppDriver.idle(6000)
    return AppDriver.connect(scanning, model)
}

/** The home screen of [model]: the app connects to the only headphones by itself, at its own pace. */
internal fun connect(scanning: ScanningActivity, model: Model): Activity {
    // Waits, up to settleUntil's default 20 s, for scanning to start its next screen; that
    // screen's class name must start with the model's trueName.
    settleUntil { shadowOf(scanning).peekNextStartedActivity() != null }
    val home = AppDriver.next(scanning)!!
    assertTrue(home.javaClass.simpleName, home.javaClass.simpleName.startsWith(model.trueName))
    AppDriver.settle(1000)
    return home
}

/** The phone is on Wi-Fi: the screens' network callbacks hear of it. */
internal fun wifiOn() {
    val manager = AppDriver.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // activeNetwork must exist or !! throws; the Wi-Fi capabilities are attached to it.
    val network = manager.activeNetwork!!
    val wifi = ShadowNetworkCapabilities.newInstance()
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(manager).setNetworkCapabilities(network, wifi)
    // Callbacks are invoked directly, so only those registered before this call hear that the
    // network is available.
    shadowOf(manager).networkCallbacks.forEach { it.onAvailable(network) }
    AppDriver.idle()
}

internal fun settleUntil(millis: Long = 20_000, done: () -> Boolean) {
    // The deadline counts real time from System.currentTimeMillis; done is checked before each 100
    // ms settle, so a state already reached returns at once, and with the default 20_000 the loop
    // fails with "timed out" once 20 s of real time have passed.
    val end = System.currentTimeMillis() + millis
    while (!done()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        AppDriver.settle(100)
    }
}

/** Settings > Voice prompt language: the list offers the other languages; French is downloaded, up to the battery step. */
internal fun downloadVoicePrompt(home: Activity): VoicePromptsActivity {
    AppDriver.click(home, R.id.nav_button_settings)
    tap(home, "Voice prompt language")
    val screen = AppDriver.next(home) as VoicePromptsActivity
    AppDriver.settle(500)
    wifiOn()

    val list = screen.findViewById<RecyclerView>(R.id.settings_voice_prompt_list_recyclerview)
    // findViewHolderForAdapterPosition returns only bound rows, so every row must be laid out or
    // !! throws; the list must hold exactly French then German, in that order.
    val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    assertEquals(listOf("French", "German"), rows.map { it.findViewById<TextView>(R.id.radio_button).text.toString() })
    // Selects the first row, French.
    rows[0].findViewById<View>(R.id.radio_button).performClick()
    AppDriver.idle()
    AppDriver.click(screen, R.id.contextual_action_bar_download)
    assertDialog("Download French voice prompts?").clickPositive()
    settleUntil { findText(screen, screen.getString(R.string.voice_prompt_battery_title)) != null }
    return screen
}

// ---- views ----

internal fun findText(activity: Activity, text: String): TextView? = find(activity.window.decorView, text)

/**
 * Depth-first over visible views only: a hidden parent hides its whole subtree even if a child is
 * VISIBLE, and the first TextView in child order whose text equals exactly wins.
 */
private fun find(view: View, text: String): TextView? = when {
    view.visibility != View.VISIBLE -> null
    view is TextView && view.text.toString() == text -> view
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
    else -> null
}

/** Taps the row that shows [text]. */
internal fun tap(activity: Activity, text: String) {
    val rows = mutableListOf<View>()
    fun collect(view: View) {
        if (view is TextView && view.text.toString() == text) {
            var row: View? = view
            // Climbs from the matching text to its nearest ancestor with a click listener; a text
            // with no clickable ancestor adds nothing.
            while (row != null && !row.hasOnClickListeners()) row = row.parent as? View
            row?.let { rows += it }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
    }
    collect(activity.window.decorView)
    // first() throws when no row matched; with several matches the first in tree order is tapped.
    rows.first().performClick()
    AppDriver.idle()
}

internal fun assertDialog(title: String): android.app.Dialog {
    // Only the most recent dialog is checked, so each dialog must be asserted before the next
    // opens, or ShadowDialog reset.
    val dialog = ShadowDialog.getLatestDialog()
    assertNotNull("no dialog, expected $title", dialog)
    assertTrue(dialog.isShowing)
    // The title may match either the dialog's title or its body; views the dialog lacks are
    // skipped.
    val texts = listOf(R.id.rha_dialog_title, R.id.rha_dialog_body).mapNotNull { dialog.findViewById<TextView>(it)?.text?.toString() }
    assertTrue("$texts", title in texts)
    return dialog
}

internal fun android.app.Dialog.clickPositive() = click(R.id.rha_dialog_positive)
internal fun android.app.Dialog.clickNegative() = click(R.id.rha_dialog_negative)
internal fun android.app.Dialog.clickSingle() = click(R.id.rha_dialog_single)
private fun android.app.Dialog.click(id: Int) {
    // The dialog must have the button: a missing view makes performClick throw.
    findViewById<View>(id).performClick()
    AppDriver.idle()
}
