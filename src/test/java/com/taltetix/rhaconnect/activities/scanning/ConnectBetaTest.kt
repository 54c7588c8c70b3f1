/*
 * Robolectric tests that go from the launcher through the pre-connection help screen into a
 * transport screen, pick a transport for one model, and then connect to check that the choice took
 * effect. chooseTransport leaves the chosen option saved in preferences and returns the scanning
 * activity. Each test then leaves that screen and comes back to it before connecting, and checks
 * DeviceData and the home screen. AppDriver.setUp and tearDown bracket every test, and touch
 * drives the radio rows with raw motion events.
 */
package com.taltetix.rhaconnect.activities.scanning

import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.TransportActivity
import com.taltetix.rhaconnect.activities.devices.bell.BellHomeScreenActivity
import com.taltetix.rhaconnect.activities.devices.kelvin.KelvinHomeScreenActivity
import com.taltetix.rhaconnect.activities.settings.NoConnectionHelpActivity
import com.taltetix.rhaconnect.devices.DeviceData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInHeadphones
import standin.StandInHeadphones.Model

/** Issues 4 and 13, beta flavour only (run with -Dflavor=beta -Dtest='*BetaTest'): the transport override screens. */
@RunWith(RobolectricTestRunner::class)
class ConnectBetaTest {

    @Before
    fun setUp() = AppDriver.setUp()

    @After
    fun tearDown() = AppDriver.tearDown()

    @Test
    fun bellTransportSetToBleConnectsOverBle() {
        val scanning = chooseTransport("Bell Bluetooth Transport", TransportActivity.BLE_TRANSPORT)
        // BLE is stored as 0 in bell_transport. The default of -1 makes a missing write fail the
        // check instead of passing as 0.
        assertEquals(0, AppDriver.preferences().getInt("bell_transport", -1))

        AppDriver.leaveAndReturn(scanning)
        val home = AppDriver.connect(scanning, Model.BELL)
        assertTrue(home.javaClass.name, home is BellHomeScreenActivity)
        // transportType uses the same numbering, and with BLE the stored address is the BLE one
        // rather than the classic one.
        assertEquals(0, DeviceData.transportType)
        assertEquals(StandInHeadphones.get(Model.BELL).bleAddress, DeviceData.macAddress)
    }

    @Test
    fun kelvinTransportSetToBrEdrConnectsOverRfcomm() {
        val scanning = chooseTransport("Kelvin Bluetooth Transport", TransportActivity.BREDR_TRANSPORT)
        assertEquals(1, AppDriver.preferences().getInt("kelvin_transport", -1))
        val phones = StandInHeadphones.get(Model.KELVIN)
        // Set before connecting so the home screen's battery text can be checked against a known
        // value: 60 shows as "60%".
        phones.batteryLeft = 60

        AppDriver.leaveAndReturn(scanning)
        val home = AppDriver.connect(scanning, Model.KELVIN)
        assertTrue(home.javaClass.name, home is KelvinHomeScreenActivity)
        assertEquals(1, DeviceData.transportType)
        assertEquals("60%", home.findViewById<View>(R.id.battery_headphones).findViewById<TextView>(R.id.custom_battery_text).text)
        touch(home.findViewById(R.id.mc_play_pause))
        // The play/pause touch goes out over RFCOMM, so app time must pass before the headphones'
        // paused flag is read.
        AppDriver.settle(1000) // the RFCOMM link's threads
        assertFalse(phones.paused)
    }

    /** From the launcher, with two pairs (nothing connects by itself), through help to [screen], where [option] is chosen. */
    private fun chooseTransport(screen: String, option: String): ScanningActivity {
        // Two models are installed so that the scanning screen connects to neither by itself.
        val scanning = AppDriver.toScanning(Model.BELL, Model.KELVIN)
        AppDriver.click(scanning, R.id.scanning_settings_icon_button)
        val help = AppDriver.next(scanning) as NoConnectionHelpActivity
        // The help rows use their title's hash code as view id, so clicking screen.hashCode()
        // picks the row by its title.
        AppDriver.click(help, screen.hashCode())
        val transport = AppDriver.next(help) as TransportActivity
        touch(transport.findViewById(option.hashCode())) // the radio rows answer touches, not clicks
        return scanning
    }

    private fun touch(view: View) {
        // The events are placed at the centre of the view's global visible rectangle.
        val bounds = Rect().also { view.getGlobalVisibleRect(it) }
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bounds.exactCenterX(), bounds.exactCenterY(), 0))
        }
        // Runs the main-looper work that the touch posted before the caller checks results.
        AppDriver.idle()
    }
}
