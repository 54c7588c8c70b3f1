package com.taltetix.rhaconnect.activities.settings.firmware

import com.taltetix.rhaconnect.utils.DownloadHelper

// Resumes the paused firmware download, showing the timeout dialog if the download times out
internal class CancelPromptDismissListener(val activity: FirmwareUpdateVersionActivity): () -> Unit {
  override fun invoke() {
    DownloadHelper.resumeFirmwareFileDownload { activity.showTimeOutDialog() }
    activity.isDownloadPaused = false
  }
}
