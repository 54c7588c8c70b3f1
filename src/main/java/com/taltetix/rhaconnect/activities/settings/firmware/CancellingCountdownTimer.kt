/*
 * Counts down the cancel wait, showing the remaining seconds and a progress bar on the upgrade
 * fragment, then returns the activity to the home screen.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.os.CountDownTimer
import com.taltetix.rhaconnect.R

class CancellingCountdownTimer(
  private val activity: FirmwareUpdateVersionActivity,
  private val transferTime: Long,
  millisInFuture: Long,
  countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
  override fun onFinish() {
    activity.returnToHomeScreen()
  }
  override fun onTick(milliseconds: Long) {
    // Adding one keeps the text from reading 0 before the countdown finishes. With 2500 ms left it
    // shows 3, and with transferTime 10000 the bar shows 75%.
    val seconds = (milliseconds / 1000) + 1
    activity.firmwareUpgradeFragment.updateUploadBodyText(activity.resources.getString(R.string.firmware_cancelling_text_body).replace("{TIME}", seconds.toString()))
    val percent = (((transferTime - milliseconds).toDouble() / transferTime) * 100) .toInt()
    activity.firmwareUpgradeFragment.updateUploadProgressBar(percent)
  }
}
