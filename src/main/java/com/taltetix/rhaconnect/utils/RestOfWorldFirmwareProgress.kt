/*
 * Turns Firebase download snapshots into percentages for progressCallback. It also keeps a
 * 30-second inactivity timeout posted on the shared handler; if that timeout fires, it reports
 * (null, true) through fileCallback and clears the download reference.
 */
package com.taltetix.rhaconnect.utils

import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.OnProgressListener
import java.io.File

internal class RestOfWorldFirmwareProgress(
    private val progressCallback: (Double) -> Unit,
    private val fileCallback: (File?, Boolean) -> Unit
) : OnProgressListener<FileDownloadTask.TaskSnapshot> {

    override fun onProgress(taskSnapshot: FileDownloadTask.TaskSnapshot) {
        DownloadHelper.firmwareTimeoutHandler.removeCallbacksAndMessages(null)
        // For example, 300 of 1200 bytes gives 25.0.
        DownloadHelper.firmwareProgress = taskSnapshot.let { it.bytesTransferred * 100.0 / it.totalByteCount }
        progressCallback(DownloadHelper.firmwareProgress)
        // While paused, no new timeout is posted, and the one cleared above stays cancelled.
        if (DownloadHelper.isFirmwareDownloadPaused)
            return
        // Report a timeout if no further progress arrives within 30 seconds
        DownloadHelper.firmwareTimeoutHandler.postDelayed({
            fileCallback(null, true)
            DownloadHelper.restOfWorldFirmwareDownloadReference = null
        }, 30000)
    }
}
