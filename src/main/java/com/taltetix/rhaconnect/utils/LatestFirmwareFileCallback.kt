/*
 * Posts a firmware download outcome to the given EventBus as a FirmwareDownloadFileEvent, then
 * resets the shared firmware progress to 0.0 for the next download.
 */
package com.taltetix.rhaconnect.utils

import com.taltetix.rhaconnect.activities.settings.firmware.FirmwareDownloadFileEvent
import java.io.File
import org.greenrobot.eventbus.EventBus

internal class LatestFirmwareFileCallback(private val bus: EventBus) : (File?, Boolean) -> Unit {
    override fun invoke(file: File?, timedOut: Boolean) {
        bus.post(FirmwareDownloadFileEvent().apply {
            this.file = file
            this.timedOut = timedOut
        })

        DownloadHelper.firmwareProgress = 0.0
    }
}
