package com.taltetix.rhaconnect.activities.settings.voiceprompts

import com.taltetix.rhaconnect.utils.DownloadHelper

internal class VoicePromptsActivityHandleDeviceWifiChangeClosure(val activity: VoicePromptsActivity) : Runnable {

    override fun run() {
        DownloadHelper.resumeVoicePromptFileDownload {
            activity.firmwareDownloadFragment.showTimeOutDialog()
        }
    }
}
