/*
 * When run, resumes the voice prompt download; a timeout shows the download fragment's timeout
 * dialog.
 */
package com.taltetix.rhaconnect.activities.settings.voiceprompts

import com.taltetix.rhaconnect.utils.DownloadHelper

internal class WifiChangeRetry(val activity: VoicePromptsActivity) : Runnable {

    override fun run() {
        DownloadHelper.resumeVoicePromptFileDownload {
            activity.firmwareDownloadFragment.showTimeOutDialog()
        }
    }
}
