package com.taltetix.rhaconnect.activities.settings.firmware

import com.taltetix.rhaconnect.utils.DownloadHelper

// Resumes the firmware download, showing the timeout dialog if the download times out
internal class WifiChangeRetry(val activity: FirmwareUpdateVersionActivity): Runnable {
  override fun run() {
    DownloadHelper.resumeFirmwareFileDownload { activity.showTimeOutDialog() }
  }
}
