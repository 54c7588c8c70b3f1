package com.taltetix.rhaconnect.activities.devices

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.storage.FirebaseStorage
import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.bell.BellCustomizationActivity
import com.taltetix.rhaconnect.activities.devices.bell.BellHomeScreenActivity
import com.taltetix.rhaconnect.activities.devices.common.CommonHomeScreenActivity
import com.taltetix.rhaconnect.activities.devices.kelvin.KelvinHomeScreenActivity
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.activities.settings.SettingsEnhancementsActivity
import com.taltetix.rhaconnect.controls.MainBatteryView
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.DownloadHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

/**
 * The device screens with a virtual device: beta flavour (run with -Dflavor=beta) and an app manifest whose
 * flags hold enableVirtualDevices; the scanning logo then lists a virtual Bell and Kelvin.
 */
@RunWith(RobolectricTestRunner::class)
class VirtualDeviceBetaTest {

    private lateinit var storage: File

    @Before
    fun setUp() {
        AppDriver.setUp()
        CommonHomeScreenActivity.isHomescreenFragmentAnimating = false
        storage = Files.createTempDirectory("storage").toFile()
        File(storage, "release/config/rhaconnect/1.0.0/1.0.0/rhaconnect-manifest-android-1.0.0.json").apply {
            parentFile.mkdirs()
            writeText("""{"androidPlayStoreVersion": "1.0.0", "version": "1.0.0",
                "appVersions": {"all": {"flags": ["enableVirtualDevices"], "products": {}}}}""")
        }
        System.setProperty(FirebaseStorage.ROOT_PROPERTY, storage.path)
    }

    @After
    fun tearDown() {
        System.clearProperty(FirebaseStorage.ROOT_PROPERTY)
        storage.deleteRecursively()
        AppDriver.tearDown()
    }

    @Test
    fun virtualBellHomeSettingsTouchControlsAndPowerOff() {
        AppDriver.preferences().edit().putBoolean("bell first run", true).commit()
        val scanning = toVirtualDevices()
        val home = pick(scanning, 0) as BellHomeScreenActivity
        assertTrue(DeviceData.isMockDevice)
        // the simulated battery reply (0x33, 0x42) fills both gauges
        mapOf(R.id.batteryLeft to "51%", R.id.batteryRight to "66%").forEach { (id, level) ->
            val text = home.findViewById<MainBatteryView>(id).findViewById<TextView>(R.id.custom_battery_text).text
            assertTrue(text.toString(), text.endsWith(level))
        }
        // play on the virtual headphones shows the pause icon, as it does for real ones
        touch(home.findViewById(R.id.mc_play_pause))
        assertEquals(R.drawable.pause_circle, shadowOf(home.findViewById<ImageView>(R.id.mc_play_pause).drawable).createdFromResId)

        tab(home, R.id.nav_button_settings)
        assertEquals(home.getString(R.string.auto_timer_10_mins),
            home.findViewById<View>(R.string.settings_main_standby_mode).findViewById<TextView>(R.id.settings_subtext).text.toString())
        AppDriver.click(home, R.string.settings_main_tap_and_swipe)
        val controls = AppDriver.next(home) as BellCustomizationActivity
        assertEquals(controls.getString(R.string.custom_skip_media), controls.findViewById<TextView>(R.id.button_left_swipe).text.toString())
        controls.finish()
        AppDriver.leaveAndReturn(home)

        // power off on a virtual device also goes back to scanning
        AppDriver.click(home, R.string.settings_main_power_off)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rha_dialog_positive).performClick()
        AppDriver.idle()
        assertEquals(ScanningActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        assertFalse(DeviceData.isMockDevice)
    }

    @Test
    fun virtualKelvinShareSwitchesAndBetaSettingsRow() {
        val scanning = toVirtualDevices()
        val home = pick(scanning, 1) as KelvinHomeScreenActivity
        tab(home, R.id.nav_button_share)
        val master = home.findViewById<SwitchCompat>(R.id.share_master_switch)
        val slave = home.findViewById<SwitchCompat>(R.id.share_slave_switch)
        master.performClick()
        AppDriver.idle()
        assertTrue(master.isChecked)
        assertFalse(slave.isEnabled)
        // the virtual headphones stay connected: the screen does not go back to scanning
        assertFalse(home.isFinishing)

        // the beta flavour adds the enhancements row
        tab(home, R.id.nav_button_settings)
        AppDriver.click(home, R.string.settings_enhancements)
        assertEquals(SettingsEnhancementsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    /** A ready phone with no headphones, the app manifest downloaded, and the scanning logo tapped. */
    private fun toVirtualDevices(): ScanningActivity {
        AppDriver.readyPhone()
        val scanning = AppDriver.next(AppDriver.launch()) as ScanningActivity
        AppDriver.idle(6000)
        // as every home screen start does (ScanningActivity.startHomeScreenActivity): here from an earlier session
        DownloadHelper.getAppManifestJson()
        AppDriver.settle(1000)
        assertTrue(DownloadHelper.getAppVersionFlags().toString(), DownloadHelper.getAppVersionFlags().contains("enableVirtualDevices"))
        AppDriver.click(scanning, R.id.scanning_logo)
        AppDriver.idle(1000)
        return scanning
    }

    /** Taps the virtual device at [position] (Bell first, then Kelvin) and returns its home screen. */
    private fun pick(scanning: ScanningActivity, position: Int): Activity {
        val list = scanning.findViewById<RecyclerView>(R.id.scanning_recyclerview)
        assertEquals(2, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        AppDriver.idle(3000)
        // until the home tab's fade-in has ended (the tabs ignore taps while it runs)
        return AppDriver.next(scanning)!!.also { AppDriver.settle(1500) }
    }

    private fun tab(home: Activity, id: Int) {
        AppDriver.click(home, id)
        AppDriver.idle(1500)
    }
}
