/*
 * Tracks an S3 transfer of a voice prompt file and reports through fileCallback, whose second
 * argument marks a stall rather than a failure. Each progress event clears the voice prompt
 * timeout handler and re-arms a 30-second stall check unless downloads are paused. Completion and
 * error both clear that handler. A completed file is cached under fileName and handed on only if
 * its hash matches productHash; other states are ignored.
 */
package com.taltetix.rhaconnect.utils

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.taltetix.rhaconnect.error.RhaError
import java.io.File

class ChinaVoicePromptTransferListener(
    private val file: File,
    private val productHash: String,
    private val fileCallback: (File?, isPaused: Boolean) -> Unit,
    private val fileName: String,
    private val progressCallback: (Double) -> Unit,
) : TransferListener {
    override fun onStateChanged(id: Int, state: TransferState?) {
        if (state == TransferState.COMPLETED) {
            DownloadHelper.voicePromptTimeoutHandler.removeCallbacksAndMessages(null)
            if (DownloadHelper.isHashValueValid(file, productHash)) {
                cacheFile(file.readBytes(), fileName)
                fileCallback.invoke(file, false)
            } else {
                Tracking.logException(message = "getVoicePromptChina: hash invalid")
                RhaError.handleError("Dld. Unable to download firmware", RhaError.ErrorType.SOFT, 0)
                fileCallback.invoke(null, false)
            }
        }
    }

    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
        DownloadHelper.voicePromptTimeoutHandler.removeCallbacksAndMessages(null)

        // With 0 of 0 bytes this division gives NaN, which is skipped; 512 of 2048 bytes gives
        // 25.0.
        val percent = bytesCurrent * 100.0 / bytesTotal
        if (!percent.isNaN()) {
            progressCallback.invoke(percent)
        }

        // While paused, the stall timer stays cleared, so a paused transfer is never reported as
        // stalled.
        if (DownloadHelper.isVoicePromptDownloadPaused) {
            return
        }

        // Report a stalled download if no progress arrives within 30 seconds
        DownloadHelper.voicePromptTimeoutHandler.postDelayed(object : Runnable {
            override fun run() {
                fileCallback.invoke(null, true)
            }
        }, 30000L)
    }

    override fun onError(id: Int, ex: Exception?) {
        DownloadHelper.voicePromptTimeoutHandler.removeCallbacksAndMessages(null)
        Tracking.logException(message = ex?.message ?: "", throwable = ex)
        RhaError.handleError("Dld. Unable to download firmware china", RhaError.ErrorType.SOFT, 0)
        fileCallback.invoke(null, false)
    }
}
