package com.taltetix.rhaconnect.rhap

import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.maxwell.MaxwellHomeScreenActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.Wire.packet
import com.taltetix.rhaconnect.rhap.Wire.sentDuring
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInHeadphones
import standin.StandInHeadphones.Model

/** Maxwell (RHAP table, BLE): its own command ids from its home screen, to the wire and back. */
@RunWith(RobolectricTestRunner::class)
class MaxwellProtocolTest {

    private val errors = Wire.Errors()

    @Before
    fun setUp() {
        AppDriver.setUp()
        // Planted before AppDriver runs so that startup errors are caught too.
        errors.plant()
    }

    @After
    fun tearDown() {
        errors.uproot()
        AppDriver.tearDown()
    }

    @Test
    fun startupReadsThenEqAmbientAndRemoteUseTheRhapTable() {
        // single() fails unless exactly one headphone set is installed; the left and right
        // batteries differ, so swapped values would fail.
        val maxwell = StandInHeadphones.install(Model.MAXWELL).single().apply { batteryLeft = 41; batteryRight = 42; autoTimer = 4 }
        val home = Wire.toHome(Model.MAXWELL) as MaxwellHomeScreenActivity
        Wire.started(home)

        val received = maxwell.received.map { Wire.hex(it) }
        // Only membership is checked, not the order of the reads.
        for (command in listOf(34, 27, 30, 53, 52, 36, 35, 21, 7, 514)) {
            assertTrue("$command", packet(0x664, command) in received)
        }
        assertEquals(listOf(41, 42), listOf(DeviceData.primaryBatteryLevel, DeviceData.secondaryBatteryLevel))
        assertEquals(Wire.version(maxwell.firmwareVersion), Wire.version(DeviceData.firmwareVersion))
        assertEquals(maxwell.serialNumber, DeviceData.serialNumber)
        assertEquals(4, DeviceData.currentAutoTimerSetting)
        assertEquals(maxwell.eqPreset, DeviceData.cachedEqPreset)

        // Each sentDuring keeps only what its own action sent, e.g. setEnvironment(1) gives
        // packet(0x664, 4, 1) = "06 64 00 04 01".
        val sent = sentDuring(maxwell) { home.setPreset(0, true) } + sentDuring(maxwell) { home.setEnvironment(1) } +
            sentDuring(maxwell) { home.setAncOff() } + sentDuring(maxwell) { AppDriver.click(home, R.id.mc_seek_back_layout) }
        assertEquals(listOf(packet(0x664, 513, 0), packet(0x664, 4, 1), packet(0x664, 16), packet(0x664, 512, 9)), sent)
        assertEquals(listOf(0, 0), listOf(maxwell.eqPreset, maxwell.ancMode))
        assertEquals(listOf(0, 0), listOf(DeviceData.cachedEqPreset, DeviceData.cachedAncPreset))
        // Wire.started drains the started activities, so an empty list also means no error screen
        // opened.
        assertEquals(emptyList<String>(), errors.reported + Wire.started(home))
    }
}
