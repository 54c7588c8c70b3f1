/*
 * Counts down the voice prompt cancel wait, updating the upgrade fragment's text and progress bar,
 * then sends the activity back to the home screen.
 */
package com.taltetix.rhaconnect.activities.settings.voiceprompts

import android.os.CountDownTimer

import com.taltetix.rhaconnect.R

class CancellingCountdownTimer internal constructor(val activity: VoicePromptsActivity, val transferTime: Long, millisInFuture: Long, countDownInterval: Long):
        CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {

        // The added one keeps the text above 0: 1200 ms left shows 2 seconds.
        val remainingSeconds = (millisUntilFinished/1000) + 1

        activity.firmwareUpgradeFragment.updateUploadBodyText(activity.resources.getString(R.string.firmware_cancelling_text_body).replace("{TIME}", remainingSeconds.toString()))

        // With transferTime 6000 and 1200 ms left, the bar shows 80%.
        activity.firmwareUpgradeFragment.updateUploadProgressBar(((transferTime - millisUntilFinished)/transferTime.toDouble() * 100).toInt())
    }

    override fun onFinish() {
        activity.returnToHomeScreen()
    }
}
