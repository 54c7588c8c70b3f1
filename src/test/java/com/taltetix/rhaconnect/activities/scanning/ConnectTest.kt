package com.taltetix.rhaconnect.activities.scanning

import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.activities.devices.kelvin.KelvinHomeScreenActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInHeadphones

@RunWith(RobolectricTestRunner::class)
class ConnectTest {

    @Before
    fun setUp() = AppDriver.setUp()

    @After
    fun tearDown() = AppDriver.tearDown()

    @Test
    fun kelvinOverBleReachesItsHomeScreen() {
        val home = AppDriver.toHome(StandInHeadphones.Model.KELVIN)
        assertTrue(home.javaClass.name, home is KelvinHomeScreenActivity)
    }
}
