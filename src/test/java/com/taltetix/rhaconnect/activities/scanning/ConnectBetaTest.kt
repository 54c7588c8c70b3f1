package com.taltetix.rhaconnect.activities.scanning

import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.BellTransportActivity
import com.taltetix.rhaconnect.activities.TransportActivity
import com.taltetix.rhaconnect.activities.devices.bell.BellHomeScreenActivity
import com.taltetix.rhaconnect.activities.settings.NoConnectionHelpActivity
import com.taltetix.rhaconnect.devices.DeviceData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInHeadphones
import standin.StandInHeadphones.Model

/** Issue 4, beta flavour only (run with -Dflavor=beta -Dtest='*BetaTest'): the transport override screens. */
@RunWith(RobolectricTestRunner::class)
class ConnectBetaTest {

    @Before
    fun setUp() = AppDriver.setUp()

    @After
    fun tearDown() = AppDriver.tearDown()

    @Test
    fun bellTransportSetToBleConnectsOverBle() {
        // two pairs, so that nothing connects before the user has changed the setting
        val scanning = AppDriver.toScanning(Model.BELL, Model.KELVIN)
        AppDriver.click(scanning, R.id.scanning_settings_icon_button)
        val help = AppDriver.next(scanning) as NoConnectionHelpActivity
        AppDriver.click(help, "Bell Bluetooth Transport".hashCode())
        val transport = AppDriver.next(help) as BellTransportActivity
        // the radio rows answer touches, not clicks
        val ble = transport.findViewById<android.view.View>(TransportActivity.BLE_TRANSPORT.hashCode())
        for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
            ble.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        }
        AppDriver.idle()
        assertEquals(0, AppDriver.preferences().getInt("bell_transport", -1))

        AppDriver.leaveAndReturn(scanning)
        val home = AppDriver.connect(scanning, Model.BELL)
        assertTrue(home.javaClass.name, home is BellHomeScreenActivity)
        assertEquals(0, DeviceData.transportType)
        assertEquals(StandInHeadphones.get(Model.BELL).bleAddress, DeviceData.macAddress)
    }
}
