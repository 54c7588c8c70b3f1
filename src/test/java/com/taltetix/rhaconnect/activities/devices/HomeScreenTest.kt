package com.taltetix.rhaconnect.activities.devices

import android.app.Activity
import android.graphics.Rect
import android.media.AudioManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.bell.BellANCFragment
import com.taltetix.rhaconnect.activities.devices.common.CommonHomeScreenActivity
import com.taltetix.rhaconnect.activities.devices.bell.BellEQFragment
import com.taltetix.rhaconnect.activities.devices.bell.BellHomeScreenFragment
import com.taltetix.rhaconnect.activities.devices.bell.BellSettingsFragment
import com.taltetix.rhaconnect.activities.devices.kelvin.KelvinHomeScreenActivity
import com.taltetix.rhaconnect.activities.devices.kelvin.KelvinShareFragment
import com.taltetix.rhaconnect.activities.devices.maxwell.MaxwellHomeScreenActivity
import com.taltetix.rhaconnect.activities.settings.ConnectedHelpActivity
import com.taltetix.rhaconnect.controls.MainBatteryView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.StandInHeadphones
import standin.StandInHeadphones.Model

/** The home tab of each model (batteries, buds, name, media controls, help) and the bottom navigation. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {

    @Before
    fun setUp() = AppDriver.setUp()

    @After
    fun tearDown() = AppDriver.tearDown()

    @Test
    fun bellHomeTabShowsBatteriesBudsAndNameAndDrivesPlaybackAndHelp() {
        // The state block runs before connect, so the home screen sees these levels and bud states
        // when it first loads.
        val phones = install(Model.BELL) { batteryLeft = 64; rightBud = 2 }
        // The !! relies on install having run first in the same test.
        val home = AppDriver.connect(scanning!!, Model.BELL)

        assertTrue(home.text(R.id.device_name).isNotEmpty())
        // The gauge text is passed as the message, so a failure shows what the gauge actually
        // read.
        assertTrue(home.text(R.id.batteryLeft, R.id.custom_battery_text), home.text(R.id.batteryLeft, R.id.custom_battery_text).endsWith("64%"))
        // the right bud is absent: its gauge and render are dimmed, the left stays lit
        assertEquals(0.35f, home.findViewById<View>(R.id.batteryRight).alpha)
        assertEquals(0.35f, home.findViewById<View>(R.id.earbud_render_right).alpha)
        assertEquals(1f, home.findViewById<View>(R.id.batteryLeft).alpha)
        // the stand-in's firmware is older than the manifest's: the help badge shows
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.help_icon_notification).visibility)

        // Packets are matched on this command id to find what the media controls sent.
        val audio = phones.protocol.commandGetAudioControl.toInt()
        touch(home.findViewById(R.id.mc_play_pause))
        assertFalse(phones.paused)
        // last() is the newest packet for this command, and its payload must be the single play
        // code.
        assertEquals(listOf(phones.protocol.audioPlay.toInt()), sentPayloads(phones, audio).last())
        // the device's play notification turns the button into pause
        assertEquals(R.drawable.pause_circle, shadowOf(home.findViewById<ImageView>(R.id.mc_play_pause).drawable).createdFromResId)
        // Seek forward is a click on its layout, not a touch, and the settle gives the packet time
        // to arrive.
        AppDriver.click(home, R.id.mc_seek_forward_layout)
        AppDriver.settle(1000)
        assertEquals(listOf(phones.protocol.audioSkipForward.toInt()), sentPayloads(phones, audio).last())

        // The help icon opens the connected help screen.
        assertEquals(ConnectedHelpActivity::class.java.name, helpOpens(home))
    }

    @Test
    fun maxwellHomeTabShowsBatteriesBudsAndDrivesPlaybackAndHelp() {
        // Left is absent and right is master, so the left gauge is dimmed while the right stays
        // lit.
        val phones = install(Model.MAXWELL) { batteryRight = 42; leftBud = 2; rightBud = 1 }
        val home = AppDriver.connect(scanning!!, Model.MAXWELL)
        assertTrue(home is MaxwellHomeScreenActivity)

        assertTrue(home.text(R.id.batteryRight, R.id.custom_battery_text).endsWith("42%"))
        assertEquals(0.35f, home.findViewById<View>(R.id.batteryLeft).alpha)
        assertEquals(1f, home.findViewById<View>(R.id.batteryRight).alpha)

        val audio = phones.protocol.commandGetAudioControl.toInt()
        touch(home.findViewById(R.id.mc_play_pause))
        assertFalse(phones.paused)
        AppDriver.click(home, R.id.mc_seek_back_layout)
        AppDriver.settle(1000)
        // The seek back layout sends the skip backward code as a one-value payload.
        assertEquals(listOf(phones.protocol.audioSkipBackward.toInt()), sentPayloads(phones, audio).last())

        assertEquals(ConnectedHelpActivity::class.java.name, helpOpens(home))
    }

    @Test
    fun kelvinHomeTabShowsItsBatteryAndDrivesPlaybackAndHelp() {
        val phones = install(Model.KELVIN) {}
        val home = AppDriver.connect(scanning!!, Model.KELVIN)
        // The message lists the class actually started and its intent extras, to show why a
        // different home screen came up.
        assertTrue(home.javaClass.name + " " + home.intent.extras?.let { e -> e.keySet().associateWith { e.get(it) } }, home is KelvinHomeScreenActivity)

        // The Kelvin has a single gauge, and its text is compared exactly rather than by suffix.
        assertEquals("80%", home.text(R.id.battery_headphones, R.id.custom_battery_text))

        val audio = phones.protocol.commandGetAudioControl.toInt()
        touch(home.findViewById(R.id.mc_play_pause))
        assertFalse(phones.paused)
        // Kelvin's audio commands go with its EQ vendor id (Qualcomm), not the RHA one
        assertEquals(phones.protocol.eqVendorID.toInt(), StandInHeadphones.u16(phones.received.last { StandInHeadphones.u16(it, 2) == audio }, 0))
        // Playing switches the button to the pause drawable.
        assertEquals(R.drawable.pause_circle, shadowOf(home.findViewById<ImageView>(R.id.mc_play_pause).drawable).createdFromResId)
        // with music playing on the phone the same button pauses it
        shadowOf(home.getSystemService(AudioManager::class.java)).setIsMusicActive(true)
        touch(home.findViewById(R.id.mc_play_pause))
        assertTrue(phones.paused)
        assertEquals(R.drawable.play_circle, shadowOf(home.findViewById<ImageView>(R.id.mc_play_pause).drawable).createdFromResId)
        // The payload of the last packet is the pause code.
        assertEquals(listOf(phones.protocol.audioPause.toInt()), sentPayloads(phones, audio).last())

        assertEquals(ConnectedHelpActivity::class.java.name, helpOpens(home))
    }

    @Test
    fun bottomNavigationSwitchesBetweenTheTabs() {
        install(Model.BELL) {}
        val bell = AppDriver.connect(scanning!!, Model.BELL)
        // Each tab is found as the fragment that is currently in the home screen container.
        assertTrue(bell.tab() is BellHomeScreenFragment)
        assertEquals(R.drawable.ic_home_active, bell.icon(R.id.nav_button_home))

        // Every switch is followed by a settle so the previous fade-in ends; a tap made while it
        // runs does not change the tab.
        AppDriver.click(bell, R.id.nav_button_anc)
        AppDriver.settle(1000)
        assertTrue(bell.tab() is BellANCFragment)
        assertEquals(R.drawable.ic_anc_active, bell.icon(R.id.nav_button_anc))
        assertEquals(R.drawable.ic_home, bell.icon(R.id.nav_button_home))
        AppDriver.click(bell, R.id.nav_button_env)
        AppDriver.settle(1000)
        // The message includes the animating flag, to show whether a fade-in still running blocked
        // the switch.
        assertTrue("" + bell.tab() + " animating " + CommonHomeScreenActivity.isHomescreenFragmentAnimating, bell.tab() is BellEQFragment)
        AppDriver.click(bell, R.id.nav_button_settings)
        AppDriver.settle(1000)
        assertTrue(bell.tab() is BellSettingsFragment)
        // The active icon moves to the tab just chosen.
        assertEquals(R.drawable.ic_settings_active, bell.icon(R.id.nav_button_settings))
        AppDriver.click(bell, R.id.nav_button_home)
        AppDriver.settle(1000)
        assertTrue(bell.tab() is BellHomeScreenFragment)
    }

    @Test
    fun kelvinBottomNavigationHasTheShareTab() {
        // toHome is used directly here, with no state block or first-run flag.
        val home = AppDriver.toHome(Model.KELVIN)
        AppDriver.click(home, R.id.nav_button_share)
        assertTrue(home.tab() is KelvinShareFragment)
        // The share tab's active icon shows once the share tab is selected.
        assertEquals(R.drawable.ic_share_active, home.icon(R.id.nav_button_share))
    }

    // ---- helpers ----

    private var scanning: com.taltetix.rhaconnect.activities.scanning.ScanningActivity? = null

    /** Launcher -> scanning with one stand-in of [model], set up by [state]; the first-run tours already seen. */
    private fun install(model: Model, state: StandInHeadphones.() -> Unit): StandInHeadphones {
        // The key is built from the model name, so a trueName of Bell gives the "bell first run"
        // key.
        AppDriver.preferences().edit().putBoolean(model.trueName.lowercase() + " first run", true).commit()
        // Keeps the scanning screen in a field so that connect can start from it.
        scanning = AppDriver.toScanning(model)
        return StandInHeadphones.get(model).apply(state)
    }

    private fun Activity.text(id: Int, inner: Int? = null): String {
        // With no inner id the outer view itself is read; otherwise its child with that id is
        // read, and either one must be a TextView.
        val view = findViewById<View>(id)
        return (if (inner == null) view else view.findViewById<View>(inner)).let { (it as TextView).text.toString() }
    }

    private fun Activity.tab(): Fragment? =
        (this as FragmentActivity).supportFragmentManager.findFragmentById(R.id.homeScreen_fragment_container)

    /**
     * The result is the resource id the drawable was inflated from, which lets tests tell the
     * active icon from the normal one.
     */
    private fun Activity.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    /** Payloads of the packets with this command the stand-in received, in order. */
    private fun sentPayloads(phones: StandInHeadphones, command: Int) =
        phones.received.filter { StandInHeadphones.u16(it, 2) == command }.map { p -> (4 until p.size).map { p[it].toInt() } }

    /** Taps the help icon; the class name of the screen it opens. */
    private fun helpOpens(home: Activity): String? {
        // Drains starts from earlier steps, so the start read next comes from the help tap.
        while (shadowOf(home).nextStartedActivity != null) { /* earlier starts */ }
        AppDriver.click(home, R.id.help_icon_button)
        // Null if the tap started nothing.
        return shadowOf(home).nextStartedActivity?.component?.className
    }
}

/** A finger down and up in the middle of [view] (the media button reacts to touches, not clicks). */
internal fun touch(view: View) {
    // The event is placed at the centre of the part of the view that is visible on screen, in
    // window coordinates.
    val bounds = Rect()
    view.getGlobalVisibleRect(bounds)
    // Down and up share one timestamp, which makes this a tap with no hold.
    val now = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bounds.exactCenterX(), bounds.exactCenterY(), 0))
    }
    AppDriver.settle(1000)
}
