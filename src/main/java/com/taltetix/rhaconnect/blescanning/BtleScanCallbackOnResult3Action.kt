/*
 * Listener that works on the scan callback's results. With exactly one scan result it stores that
 * result's key as the MAC address and asks for a connection. It then always marks scanning
 * finished, refreshes device information and clears scanningDelay.
 */
package com.taltetix.rhaconnect.blescanning

import com.taltetix.rhaconnect.devices.DeviceData

class BtleScanCallbackOnResult3Action(
    private val outer: BtleScanCallbackOnResult3
) : () -> Unit {
    override fun invoke() {
        (outer.callback).run {
            // A single result is connected to straight away
            if (mScanResults.size == 1) {
                // The size check above allows only one entry, so this loop runs once.
                for (entry in mScanResults.entries) {
                    DeviceData.macAddress = entry.key
                    ScanningManager.callback?.connectToCurrentlySavedMacAddress()
                }
            }

            ScanningManager.scanningState = ScanningManager.ScanningState.FINISHED

            ScanningManager.callback?.updateDeviceInformation()

            ScanningManager.scanningDelay = null
        }
    }
}
