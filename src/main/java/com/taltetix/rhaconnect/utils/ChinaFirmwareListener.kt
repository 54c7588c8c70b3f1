/*
 * Listens to an S3 firmware transfer and turns its events into fileCallback and progressCallback
 * calls. Each progress event clears the shared timeout handler and, unless the download is paused,
 * posts a new 30-second timeout that reports (null, true). Completion and error both clear that
 * timeout. Each final outcome clears DownloadHelper.chinaFirmwareDownloadObserver.
 */
package com.taltetix.rhaconnect.utils

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.taltetix.rhaconnect.error.RhaError
import java.io.File

class ChinaFirmwareListener(
    private val file: File,
    private val productHash: String,
    private val fileCallback: (File?, Boolean) -> Unit,
    private val cachePath: String,
    private val progressCallback: (Double) -> Unit
) : TransferListener {

    /**
     * Errors are reported as (null, false), which marks a failed download rather than a timed-out
     * one.
     */
    override fun onError(i: Int, e: Exception) {
        DownloadHelper.firmwareTimeoutHandler.removeCallbacksAndMessages(null)
        Tracking.logException(
            message = e.message ?: "",
            throwable = e
        )
        RhaError.handleError(
            "Dld. Unable to download firmware china",
            RhaError.ErrorType.SOFT,
            0
        )
        fileCallback(null, false)
        DownloadHelper.chinaFirmwareDownloadObserver = null
    }

    override fun onStateChanged(id: Int, state: TransferState) {
        if (state == TransferState.COMPLETED) {
            DownloadHelper.firmwareTimeoutHandler.removeCallbacksAndMessages(null)
            // A hash mismatch is handled like an error: nothing is cached and the file is not
            // passed on.
            if (!DownloadHelper.isHashValueValid(file, productHash)) {
                Tracking.logException(message = "getFirmwareFileChina: hash invalid")
                RhaError.handleError(
                    "Dld. Unable to download firmware",
                    RhaError.ErrorType.SOFT,
                    0
                )
                fileCallback(null, false)
                DownloadHelper.chinaFirmwareDownloadObserver = null
                return
            }
            cacheFile(file.readBytes(), cachePath)
            fileCallback(file, false)
            DownloadHelper.chinaFirmwareDownloadObserver = null
        }
    }

    override fun onProgressChanged(i: Int, bytesTransferred: Long, bytesTotal: Long) {
        DownloadHelper.firmwareTimeoutHandler.removeCallbacksAndMessages(null)
        // Progress is a percentage; for example, 512 of 2048 bytes gives 25.0.
        DownloadHelper.firmwareProgress = bytesTransferred * 100.0 / bytesTotal
        progressCallback(DownloadHelper.firmwareProgress)
        // While paused, progress is still reported but no timeout is posted, so a paused download
        // does not time out.
        if (DownloadHelper.isFirmwareDownloadPaused)
            return
        // Report a timeout if no further progress arrives within 30 seconds
        DownloadHelper.firmwareTimeoutHandler.postDelayed({
            fileCallback(null, true)
            DownloadHelper.chinaFirmwareDownloadObserver = null
        }, 30000)
    }
}
