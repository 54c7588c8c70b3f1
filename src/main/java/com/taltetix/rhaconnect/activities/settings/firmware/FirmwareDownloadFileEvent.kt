/*
 * Carries a downloaded file, null until set, and a timeout flag.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import java.io.File

class FirmwareDownloadFileEvent() {
    var file: File? = null
    var timedOut: Boolean = false

    fun onGetFile() {
        // no-op
    }
}
