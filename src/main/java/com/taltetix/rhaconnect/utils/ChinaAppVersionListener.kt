/*
 * Reacts to an S3 transfer of the app version manifest. On completion or error it cancels the
 * pending timeout, then either applies the downloaded text or falls back to alternative versions,
 * and runs the callback. Nothing happens once the shared flag shows that the timeout has already
 * fired.
 */
package com.taltetix.rhaconnect.utils

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Class used to listen to china app version callbacks.
 */
class ChinaAppVersionListener(
    private val handlerStarted: Ref.BooleanRef,
    private val file: File,
    private val callback: () -> Unit
) : TransferListener {

    override fun onStateChanged(id: Int, state: TransferState) {
        if (state == TransferState.COMPLETED) {
            if (!handlerStarted.element) {
                DownloadHelper.firmwareTimeoutHandler.removeCallbacksAndMessages(null)
                // Newlines and tabs are removed before the text is applied, so the manifest is
                // passed on as a single line.
                DownloadHelper.changeAppVersions(String(file.readBytes()).replace("\n", "").replace("\t", ""))
                cacheFile(file.readBytes(), "rhaconnect-manifest-android")
                callback()
            }
        }
    }

    override fun onProgressChanged(id: Int, current: Long, total: Long) {}

    override fun onError(id: Int, ex: Exception) {
        if (!handlerStarted.element) {
            DownloadHelper.firmwareTimeoutHandler.removeCallbacksAndMessages(null)
            DownloadHelper.alternativeAppVersion()
            callback()
        }
    }
}
