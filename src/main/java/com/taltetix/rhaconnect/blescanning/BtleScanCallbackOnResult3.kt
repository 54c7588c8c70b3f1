/*
 * Runnable that registers a BtleScanCallbackOnResult3Action, bound to this runnable and so to its
 * scan callback, as DeviceData's listener with readyForRHAConnections set.
 */
package com.taltetix.rhaconnect.blescanning

import com.taltetix.rhaconnect.devices.DeviceData

class BtleScanCallbackOnResult3(
    val callback: ScanningManager.BtleScanCallback
) : Runnable {
    override fun run() {
        DeviceData.listenForCurrentlyConnectedDevice(
            shouldSetMacAddress = true,
            connectionCallback = BtleScanCallbackOnResult3Action(
                outer = this
            )
        )
    }
}
