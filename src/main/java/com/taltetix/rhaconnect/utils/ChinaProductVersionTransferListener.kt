/*
 * Handles the S3 transfer of the product version manifest, which races a timeout that shares the
 * same BooleanRef. Results are acted on only while that flag is still false. On completion it
 * applies the manifest text and caches its raw bytes under the device's product name plus
 * "-manifest". On error it falls back to the alternative product versions. Either way it clears
 * every pending callback on the firmware timeout handler first, then calls the callback.
 */
package com.taltetix.rhaconnect.utils

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.taltetix.rhaconnect.devices.DeviceData
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets

class ChinaProductVersionTransferListener(
    private val handlerStarted: Ref.BooleanRef,
    private val file: File,
    private val callback: () -> Unit
) : TransferListener {
    override fun onStateChanged(id: Int, state: TransferState?) {
        // Results arriving after the timeout has fired are ignored
        if (state == TransferState.COMPLETED && !handlerStarted.element) {
            DownloadHelper.firmwareTimeoutHandler.removeCallbacksAndMessages(null)
            // Newlines and tabs are stripped before the text is applied, so "a\n\tb" becomes "ab".
            DownloadHelper.changeProductVersions(file.readBytes().toString(Charsets.UTF_8).replace("\n", "").replace("\t", ""))
            cacheFile(file.readBytes(), "${DeviceData.deviceType?.prodName ?: ""}-manifest")
            callback.invoke()
        }
    }

    override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
    }

    override fun onError(id: Int, ex: Exception?) {
        if (!handlerStarted.element) {
            DownloadHelper.firmwareTimeoutHandler.removeCallbacksAndMessages(null)
            DownloadHelper.alternativeProductVersion()
            callback.invoke()
        }
    }
}
