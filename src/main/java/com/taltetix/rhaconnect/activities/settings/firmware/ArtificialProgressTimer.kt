/*
 * Moves the firmware activity's upload progress upward from 50 on each tick and refreshes its UI;
 * when the countdown ends, it clears the activity's timer reference.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.os.CountDownTimer
import com.taltetix.rhaconnect.devices.DeviceData

class ArtificialProgressTimer(private val activity: FirmwareUpdateVersionActivity, val roundedSize: Long, millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
  override fun onFinish() {
    activity.artificialTimer?.cancel()
    activity.artificialTimer = null
  }
  override fun onTick(milliseconds: Long) {
    // With roundedSize 10000, 4000 ms left and a multiplication factor of 2: 60 / 2 + 50 = 80.
    activity.currentProgress = (((roundedSize - milliseconds).toDouble() / roundedSize) * 100) / DeviceData.protocolInterface.otaProgressMultiplicationFactor + 50
    activity.updateUploadUI(defaultUI = true)
  }
}
