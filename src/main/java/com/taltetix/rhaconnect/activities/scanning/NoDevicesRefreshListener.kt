/*
 * Clears the screen and device list, stops any running scan and starts a new one, then sets a
 * ten-second timeout.
 */
package com.taltetix.rhaconnect.activities.scanning

import android.view.View
import com.taltetix.rhaconnect.timeout.Timeout

// Restarts scanning when the user taps refresh on the "no devices" screen
class NoDevicesRefreshListener(private val activity: ScanningActivity) : View.OnClickListener {

    override fun onClick(view: View?) {
        activity.manualRefresh = true
        activity.initLayout()
        activity.devicesAdapter.resetAdapter()
        activity.scanningPresenter.stopScan()
        activity.scanningPresenter.startScan(true)
        // After 10000 ms the scan is stopped and the no-devices UI shown again, but only if the
        // activity isn't finishing and is still scanning.
        activity.scanningTimeout = Timeout(10000L) {
            if (!activity.isFinishing) {
                if (activity.scanningPresenter.isScanning()) {
                    activity.scanningPresenter.stopScan()
                    activity.handleNoDevicesUi()
                }
            }
        }
    }
}
