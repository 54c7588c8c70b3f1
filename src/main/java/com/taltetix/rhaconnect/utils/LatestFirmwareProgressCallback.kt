/*
 * Forwards each firmware download progress value, which may be null, to the given EventBus as a
 * FirmwareDownloadProgressEvent.
 */
package com.taltetix.rhaconnect.utils

import com.taltetix.rhaconnect.activities.settings.firmware.FirmwareDownloadProgressEvent
import org.greenrobot.eventbus.EventBus

internal class LatestFirmwareProgressCallback(private val bus: EventBus) : (Double?) -> Unit {
    override fun invoke(progress: Double?) {
        bus.post(FirmwareDownloadProgressEvent().apply {
            this.progress = progress
        })
    }
}
