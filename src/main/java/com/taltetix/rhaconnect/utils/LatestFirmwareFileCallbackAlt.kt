package com.taltetix.rhaconnect.utils

import com.taltetix.rhaconnect.activities.settings.firmware.FirmwareDownloadFileEvent
import java.io.File
import org.greenrobot.eventbus.EventBus

/**
 * Callback invoked when a firmware file is either downloaded or has timed out.
 */
internal class LatestFirmwareFileCallbackAlt(private val bus: EventBus) : (File?, Boolean) -> Unit {
    override fun invoke(file: File?, timedOut: Boolean) {
        bus.post(FirmwareDownloadFileEvent().apply {
            this.file = file
            this.timedOut = timedOut
        })

        DownloadHelper.firmwareProgress = 0.0
    }
}
