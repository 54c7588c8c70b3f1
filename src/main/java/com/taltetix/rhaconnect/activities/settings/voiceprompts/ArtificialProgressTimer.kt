/*
 * Fills the second half of the voice prompt upload. Each tick sets the activity's progress upward
 * from 50 and refreshes the upload UI, and at the end progress is set to 100 and the activity's
 * timer is cleared.
 */
package com.taltetix.rhaconnect.activities.settings.voiceprompts

import android.os.CountDownTimer

import com.taltetix.rhaconnect.devices.DeviceData

class ArtificialProgressTimer internal constructor(val activity: VoicePromptsActivity, private val roundedSize: Long, millisInFuture: Long, countDownInterval: Long):
        CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        //Complete the next 50%
        val percentage = (((roundedSize - millisUntilFinished)/roundedSize.toDouble()) * 100)/ DeviceData.protocolInterface.otaVoicePromptProgressMultiplicationFactor + 50
        activity?.currentProgress = percentage
        activity?.updateUploadUI(defaultUI = true)
    }

    override fun onFinish() {
        activity?.currentProgress = 100.0
        activity?.artificialTimer?.cancel()
        activity?.artificialTimer = null
    }
}
