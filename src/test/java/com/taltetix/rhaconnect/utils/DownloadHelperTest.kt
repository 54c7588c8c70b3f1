package com.taltetix.rhaconnect.utils

import com.taltetix.rhaconnect.AppDriver
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.devices.RhaDeviceType
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The version rules the update jobs rest on (the downloads' own branches are in FirmwareUpdateTest). */
@RunWith(RobolectricTestRunner::class)
class DownloadHelperTest {

    @Before
    fun setUp() = AppDriver.setUp()

    @After
    fun tearDown() = AppDriver.tearDown()

    private fun appVersion(name: String) {
        shadowOf(AppDriver.app.packageManager).getInternalMutablePackageInfo(AppDriver.app.packageName).versionName = name
    }

    @Test
    fun versionComparison() {
        // firmware: the headphones' version against the product manifest's latest, both NN.NN.NN.NN
        DeviceData.deviceType = RhaDeviceType.DEVICE_BELL
        DownloadHelper.setLatestFirmwareVersion("truecontrol", "02.01.00.00")
        DeviceData.firmwareVersion = "2.0.0.0"
        assertTrue(RhaDeviceType.DEVICE_BELL.shouldShowFirmwareUpdate())
        DeviceData.firmwareVersion = "02.01.00.00"
        assertFalse(RhaDeviceType.DEVICE_BELL.shouldShowFirmwareUpdate())
        DeviceData.firmwareVersion = "02.01.00.01"
        assertFalse(RhaDeviceType.DEVICE_BELL.shouldShowFirmwareUpdate())
        assertTrue(DownloadHelper.shouldUpdateFirmwareVersion("10.00.00.00", "09.09.00.00"))

        // the app: the store's version (any other than this one) and the product's minimum
        appVersion("1.9.0-ch100")
        DeviceData.androidPlayStoreVersion = "1.9.0"
        assertFalse(DownloadHelper.shouldUpdateAppVersion())
        DeviceData.androidPlayStoreVersion = "1.10.0"
        assertTrue(DownloadHelper.shouldUpdateAppVersion())
        DownloadHelper.minAppVersion = "1.9.0"
        assertFalse(DownloadHelper.shouldUpdateMinAppVersion())
        DownloadHelper.minAppVersion = "1.8.9"
        assertFalse(DownloadHelper.shouldUpdateMinAppVersion())
        DownloadHelper.minAppVersion = "1.10.0" // not padded: 10 is above 9
        assertTrue(DownloadHelper.shouldUpdateMinAppVersion())
        appVersion("1.10-ch100")
        DownloadHelper.minAppVersion = "1.10.1" // a segment more than this version
        assertTrue(DownloadHelper.shouldUpdateMinAppVersion())
    }
}
