/*
 * A no-argument function that resumes the voice prompt file download, passing a callback that
 * shows the fragment's time-out dialog.
 */
package com.taltetix.rhaconnect.activities.settings.voiceprompts

import com.taltetix.rhaconnect.utils.DownloadHelper

internal class VoicePromptsDownloadFragmentShowCancelDownloadDialogInlinedLetLambda1(val fragment: VoicePromptsDownloadFragment) :
    () -> Unit {
    override fun invoke() {
        DownloadHelper.resumeVoicePromptFileDownload {
            fragment.showTimeOutDialog()
        }
    }
}
