package com.taltetix.rhaconnect.activities.devices

import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager
import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.bell.BellCustomizationActivity
import com.taltetix.rhaconnect.activities.devices.common.CommonHomeScreenActivity
import com.taltetix.rhaconnect.activities.devices.bell.tours.firstrun.FirstRunFeatureTourActivity
import com.taltetix.rhaconnect.activities.devices.bell.tours.product.ChargingTourActivity
import com.taltetix.rhaconnect.activities.devices.bell.tours.product.ProductTourActivity
import com.taltetix.rhaconnect.activities.devices.maxwell.MaxwellCustomizationActivity
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.activities.settings.ConnectedHelpActivity
import com.taltetix.rhaconnect.activities.settings.SettingsAutoTimerActivity
import com.taltetix.rhaconnect.activities.settings.SettingsWearDetectionActivity
import com.taltetix.rhaconnect.activities.settings.voiceprompts.VoicePromptsActivity
import com.taltetix.rhaconnect.controls.MainBatteryView
import com.taltetix.rhaconnect.activities.ErrorHandlingActivity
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
import standin.StandInHeadphones
import standin.StandInHeadphones.Model

/** Kelvin's share tab, touch controls, the settings tab, the tours and device notifications on the home tab. */
@RunWith(RobolectricTestRunner::class)
class DeviceSettingsTest {

    @Before
    fun setUp() {
        // Must run before anything reaches a home screen.
        AppDriver.setUp()
        // a static flag, cleared when a tab's fade-in ends: a new process starts with it off
        CommonHomeScreenActivity.isHomescreenFragmentAnimating = false
    }

    /**
     * Undoes what AppDriver.setUp did, so the next test does not inherit its state.
     */
    @After
    fun tearDown() = AppDriver.tearDown()

    // ---- jobs ----

    @Test
    fun kelvinShareSwitchesSendMasterAndSlaveShare() {
        val home = AppDriver.toHome(Model.KELVIN)
        val phones = StandInHeadphones.get(Model.KELVIN)
        tab(home, R.id.nav_button_share)
        val master = home.findViewById<SwitchCompat>(R.id.share_master_switch)
        val slave = home.findViewById<SwitchCompat>(R.id.share_slave_switch)

        // Turning the master switch on sends shareMaster 1 and greys out the slave switch, so only
        // one share role can be on at a time.
        master.performClick()
        AppDriver.settle(1000)
        assertEquals(1, phones.shareMaster)
        assertFalse(slave.isEnabled)

        // Master goes off first so that the slave switch is enabled again before it is clicked.
        master.performClick()
        slave.performClick()
        AppDriver.settle(1000)
        assertEquals(0, phones.shareMaster)
        assertEquals(1, phones.shareSlave)
        assertFalse(master.isEnabled)
        // Changing the share role must not start any screen, for example scanning or an error
        // screen.
        assertEquals(emptyList<String>(), started(home))
    }

    @Test
    fun bellTouchControlChangesOneGestureOnTheBuds() {
        val home = bellHome()
        val phones = StandInHeadphones.get(Model.BELL)
        tab(home, R.id.nav_button_settings)
        AppDriver.click(home, R.string.settings_main_tap_and_swipe)
        val controls = AppDriver.next(home) as BellCustomizationActivity
        // The labels come from the buds' reply, so the wait must come before the label is read.
        AppDriver.settle(1500)
        // the buds' left swipe (4) reads as skip
        assertEquals(controls.getString(R.string.custom_skip_media), text(controls, R.id.button_left_swipe))

        AppDriver.click(controls, R.id.button_left_swipe)
        // Options are looked up by the string id of their label, which serves as the view id here;
        // tap is used because a click would not select it.
        tap(controls.findViewById(R.string.custom_volume))
        AppDriver.settle(1000)
        // The whole gesture array is compared, so changing any gesture other than the left swipe
        // fails the test; the left swipe now holds 3, the value sent for volume.
        assertEquals(listOf<Byte>(3, 3, 2, 2, 0, 0, -1, -1), phones.gestures.toList())

        // Back closes the options list and the button reads the volume menu label, not the option
        // text.
        controls.onBackPressed()
        AppDriver.idle()
        assertEquals(controls.getString(R.string.custom_volume_menu), text(controls, R.id.button_left_swipe))
    }

    @Test
    fun maxwellTapAndSwipeRowOpensItsCustomisationScreen() {
        // Without this flag the Maxwell home screen opens its tour, and next(home) would return
        // the tour instead.
        AppDriver.preferences().edit().putBoolean("maxwell first run", true).commit()
        val home = AppDriver.toHome(Model.MAXWELL)
        tab(home, R.id.nav_button_settings)
        AppDriver.click(home, R.string.settings_main_tap_and_swipe)
        assertTrue(AppDriver.next(home) is MaxwellCustomizationActivity)
    }

    @Test
    fun bellSettingsRowsOpenTheirScreensAndShowTheStandbyTime() {
        val home = bellHome()
        tab(home, R.id.nav_button_settings)
        // the stand-in's auto-timer is 2 (30 minutes)
        val standby = home.findViewById<View>(R.string.settings_main_standby_mode)
        assertEquals(home.getString(R.string.auto_timer_30_mins), standby.findViewById<TextView>(R.id.settings_subtext).text.toString())

        // Each row is clicked in turn and its start is popped right away, so the list keeps the
        // same order as the rows clicked.
        val opened = listOf(R.string.settings_main_tap_and_swipe, R.string.settings_main_wear_detection,
            R.string.settings_main_set_voice_prompt_lang, R.string.settings_main_standby_mode).map { row ->
            AppDriver.click(home, row)
            // The !! throws if a row starts nothing, so a dead row fails with an exception, not a
            // wrong list.
            shadowOf(home).nextStartedActivity.component!!.className
        }
        assertEquals(listOf(BellCustomizationActivity::class.java.name, SettingsWearDetectionActivity::class.java.name,
            VoicePromptsActivity::class.java.name, SettingsAutoTimerActivity::class.java.name), opened)
    }

    @Test
    fun bellPowerOffSendsTheAutoTimerOffCommandAndReturnsToScanning() {
        val home = bellHome()
        val phones = StandInHeadphones.get(Model.BELL)
        tab(home, R.id.nav_button_settings)
        AppDriver.click(home, R.string.settings_main_power_off)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.rha_dialog_positive).performClick()
        AppDriver.settle(1500)

        // The command id is masked to 16 bits, so a sign-extended short compares equal to the two
        // unsigned packet bytes.
        val command = phones.protocol.commandSetAutoPowerOffMode.toInt() and 0xFFFF
        // Bytes 2 and 3 of each packet make a big-endian command id (0x12, 0x34 gives 0x1234); the
        // last matching packet is the one the power-off sent.
        val sent = phones.received.last { (it[2].toInt() and 0xFF shl 8 or (it[3].toInt() and 0xFF)) == command }
        // Everything after the four header bytes is the payload, and here it must be the single
        // byte 0x80.
        assertEquals(listOf(0x80.toByte()), sent.drop(4))
        assertEquals(2, phones.autoTimer)
        // Power-off ends on scanning and starts nothing else.
        assertEquals(listOf(ScanningActivity::class.java.name), started(home))
    }

    @Test
    fun bellFirstRunTourShowsUntilItIsSkipped() {
        val home = AppDriver.toHome(Model.BELL)
        val tour = AppDriver.next(home) as FirstRunFeatureTourActivity
        // The Bell tour has four pages, and it opens on page one.
        assertEquals(4, tour.findViewById<ViewPager>(R.id.tour_view_pager).adapter!!.count)
        assertEquals(tour.getString(R.string.bell_first_run_page_one_title), text(tour, R.id.generic_tour_title))

        // back is ignored; skip sets the flag
        tour.onBackPressed()
        // Back leaves the tour running, so the only way out is the tour button.
        assertFalse(tour.isFinishing)
        AppDriver.click(tour, R.id.tour_button)
        assertTrue(tour.isFinishing)
        // Skipping writes the same preference key that bellHome sets up in advance.
        assertTrue(AppDriver.preferences().getBoolean("bell first run", false))

        // Going away and coming back makes the home screen run its resume path again, and that
        // path must not reopen the tour once the flag is set.
        AppDriver.leaveAndReturn(home)
        assertFalse(started(home).contains(FirstRunFeatureTourActivity::class.java.name))
    }

    @Test
    fun bellFirstRunTourAutoplayStopsWhenTheSkippedTourIsDestroyed() {
        val home = AppDriver.toHome(Model.BELL)
        val tour = AppDriver.next(home) as FirstRunFeatureTourActivity
        AppDriver.click(tour, R.id.tour_button)
        // the skipped tour goes away before its 5 s autoplay step is due; the step must not run on it
        InstrumentationRegistry.getInstrumentation().apply {
            // The lifecycle calls are made by hand, in pause, stop, destroy order, so the tour is
            // destroyed before the 5 s step comes due.
            callActivityOnPause(tour)
            callActivityOnStop(tour)
            callActivityOnDestroy(tour)
        }
        // 6000 ms is past the 5 s step, so the posted step gets its chance to run.
        AppDriver.idle(6000)
        assertTrue(tour.isDestroyed)
    }

    @Test
    fun maxwellFirstRunTourShowsUntilItIsSkipped() {
        // No first-run flag is set here, so the tour is the first screen started from home.
        val home = AppDriver.toHome(Model.MAXWELL)
        val tour = AppDriver.next(home) as FirstRunFeatureTourActivity
        assertEquals(4, tour.findViewById<ViewPager>(R.id.tour_view_pager).adapter!!.count)
        AppDriver.click(tour, R.id.tour_button)
        // The Maxwell flag has its own key, so skipping this tour leaves the Bell flag unset.
        assertTrue(AppDriver.preferences().getBoolean("maxwell first run", false))
        AppDriver.leaveAndReturn(home)
        assertFalse(started(home).contains(FirstRunFeatureTourActivity::class.java.name))
    }

    @Test
    fun bellProductToursOpenFromHelp() {
        val home = bellHome()
        // The path is help, then product guide, then charging; each next call returns the screen
        // the previous click started.
        AppDriver.click(home, R.id.help_icon_button)
        val help = AppDriver.next(home) as ConnectedHelpActivity
        AppDriver.click(help, R.string.product_guide)
        val guide = AppDriver.next(help) as ProductTourActivity
        assertFalse(guide.isFinishing)
        AppDriver.click(guide, R.string.charging_title)
        val charging = AppDriver.next(guide) as ChargingTourActivity
        // The charging tour has three pages, and it opens on its first heading.
        assertEquals(3, charging.findViewById<ViewPager>(R.id.tour_view_pager).adapter!!.count)
        assertEquals(charging.getString(R.string.charging_heading_one), text(charging, R.id.generic_tour_title))
    }

    @Test
    fun deviceNotificationsUpdateTheHomeTab() {
        val home = bellHome()
        val phones = StandInHeadphones.get(Model.BELL)
        val p = phones.protocol

        // the buds' state changes and they say so (the app also polls the levels)
        phones.batteryLeft = 40
        phones.batteryRight = 30
        // The payload bytes follow the command: left level, then right.
        phones.notify(p.notificationBattery.toInt(), 40, 30)
        AppDriver.settle(500)
        // The text is passed as the message, so a failure shows what the gauge actually read;
        // endsWith allows any prefix before the percentage.
        assertTrue(batteryText(home, R.id.batteryLeft), batteryText(home, R.id.batteryLeft).endsWith("40%"))
        assertTrue(batteryText(home, R.id.batteryRight), batteryText(home, R.id.batteryRight).endsWith("30%"))

        // left is master and the right bud has gone: the right bud is dimmed; then it comes back
        phones.rightBud = 2
        phones.notify(p.notificationMasterSlave.toInt(), 0, 0)
        AppDriver.settle(500)
        // An absent bud's render is drawn at 0.35 alpha, while a present one stays at full alpha.
        assertEquals(0.35f, home.findViewById<ImageView>(R.id.earbud_render_right).alpha)
        assertEquals(1f, home.findViewById<ImageView>(R.id.earbud_render_left).alpha)
        phones.rightBud = 0
        // With the right bud back, the notification brings its render up to full alpha.
        phones.notify(p.notificationMasterSlave.toInt(), 0, 1)
        AppDriver.settle(500)
        assertEquals(1f, home.findViewById<ImageView>(R.id.earbud_render_right).alpha)

        // charger event (0x4003, event 9, on charge): taken without an error
        phones.notify(0x4003, 9, 1)
        AppDriver.settle(500)
        // Only the error screen is filtered for, so other starts in this step do not fail the
        // test.
        assertEquals(emptyList<String>(), started(home).filter { it == ErrorHandlingActivity::class.java.name })
    }

    // ---- rules ----

    /** Each gesture byte (Commands.BUD_SETTING_*) the buds report shows its own label. */
    @Test
    fun gestureLabelsFollowTheBudSettingTable() {
        val home = bellHome()
        val phones = StandInHeadphones.get(Model.BELL)
        // left/right swipe: battery level (7), movie mode (16); left/right 2-tap: mute (8), gaming (9)
        byteArrayOf(7, 16, 2, 2, 8, 9, -1, -1).copyInto(phones.gestures)
        tab(home, R.id.nav_button_settings)
        AppDriver.click(home, R.string.settings_main_tap_and_swipe)
        val controls = AppDriver.next(home) as BellCustomizationActivity
        AppDriver.settle(1500)
        val labels = listOf(R.id.button_left_swipe, R.id.button_right_swipe, R.id.button_left_2tap, R.id.button_right_2tap)
            .map { text(controls, it) }
        assertEquals(listOf(R.string.custom_battery_level, R.string.custom_movie_mode, R.string.custom_mute, R.string.custom_gaming_mode)
            .map { controls.getString(it) }, labels)
        // With these values the 3-tap text stays invisible.
        assertEquals(View.INVISIBLE, controls.findViewById<View>(R.id.text_3tap).visibility)

        // 5 (Google notification) on the Bell, which has no assistant: no value; a 2-tap on skip (4)
        // is skip forward, with skip back on the 3-tap, and the options list checks "skip"
        phones.gestures[0] = 5
        phones.gestures[4] = 4
        // The changed bytes are read again only when the controls screen is left and shown again.
        AppDriver.leaveAndReturn(controls)
        AppDriver.settle(1500)
        assertEquals(controls.getString(R.string.custom_no_value), text(controls, R.id.button_left_swipe))
        assertEquals(controls.getString(R.string.custom_skip_forward), text(controls, R.id.button_left_2tap))
        assertEquals(controls.getString(R.string.custom_skip_back), text(controls, R.id.button_left_3tap))
        // Opening the left 2-tap options shows the list with the skip media option already
        // checked.
        AppDriver.click(controls, R.id.button_left_2tap)
        assertTrue(controls.findViewById<android.widget.RadioButton>(R.string.custom_skip_media).isChecked)
    }

    /** A one-byte battery notification (left only) and a right-master status are read, not rejected. */
    @Test
    fun shortBatteryNotificationAndRightMasterStatus() {
        val home = bellHome()
        val phones = StandInHeadphones.get(Model.BELL)
        val p = phones.protocol
        phones.batteryLeft = 55
        // The notification carries one payload byte, which is only the left level.
        phones.notify(p.notificationBattery.toInt(), 55)
        AppDriver.settle(500)
        assertTrue(batteryText(home, R.id.batteryLeft), batteryText(home, R.id.batteryLeft).endsWith("55%"))

        // right bud is master, left gone: the left bud is dimmed and its gauge reads empty
        phones.leftBud = 2
        phones.rightBud = 1
        // The payload order matches the earlier notification: right is master, and the left bud is
        // absent.
        phones.notify(p.notificationMasterSlave.toInt(), 1, 0)
        AppDriver.settle(500)
        assertEquals(0.35f, home.findViewById<ImageView>(R.id.earbud_render_left).alpha)
        assertEquals(1f, home.findViewById<ImageView>(R.id.earbud_render_right).alpha)
        // The left battery gauge is dimmed to the same 0.35 alpha as the bud's render.
        assertEquals(0.35f, home.findViewById<View>(R.id.batteryLeft).alpha)
        // A short or right-master notification must not start any screen, including an error
        // screen.
        assertEquals(emptyList<String>(), started(home))
    }

    // ---- helpers ----

    /** The Bell home screen with its first-run tour already seen. */
    private fun bellHome(): Activity {
        // commit writes synchronously, so the flag is stored before toHome checks it and the tour
        // does not open.
        AppDriver.preferences().edit().putBoolean("bell first run", true).commit()
        return AppDriver.toHome(Model.BELL)
    }

    /**
     * The 1500 ms idle lets the tab switch and its fade-in run before the caller taps again.
     */
    private fun tab(home: Activity, id: Int) {
        AppDriver.click(home, id)
        AppDriver.idle(1500)
    }

    /**
     * The view must be a TextView, or the cast inside findViewById fails.
     */
    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Reads the percentage text that each MainBatteryView holds in its custom_battery_text child.
     */
    private fun batteryText(home: Activity, id: Int) =
        home.findViewById<MainBatteryView>(id).findViewById<TextView>(R.id.custom_battery_text).text.toString()

    /** A finger down and up on [view] (RHARadioButton acts on touches, not clicks). */
    private fun tap(view: View) {
        // The down and up events share one position inside the view, at time 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // Lets any work the touch posted run before the caller asserts.
        AppDriver.idle()
    }

    /** The activities started since last asked (Robolectric keeps one list for the app). */
    private fun started(from: Activity): List<String> =
        generateSequence { shadowOf(from).nextStartedActivity }.map { it.component!!.className }.toList()
}
