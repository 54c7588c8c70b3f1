/*
 * Posts each firmware download progress value to the given EventBus as a
 * FirmwareDownloadProgressEvent.
 */
package com.taltetix.rhaconnect.utils

import com.taltetix.rhaconnect.activities.settings.firmware.FirmwareDownloadProgressEvent
import org.greenrobot.eventbus.EventBus

/**
 * Callback invoked with progress information while firmware is downloading.
 */
internal class LatestFirmwareProgressCallbackAlt(private val bus: EventBus) : (Double?) -> Unit {
    /**
     * A null progress is passed through unchanged inside the event.
     */
    override fun invoke(progress: Double?) {
        bus.post(FirmwareDownloadProgressEvent().apply {
            this.progress = progress
        })
    }
}
