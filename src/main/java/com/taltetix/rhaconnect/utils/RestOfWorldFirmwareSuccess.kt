/*
 * Completes a Firebase firmware download by copying the bytes of localFile into file, checking
 * them against productHash, and then caching the file and handing it on. It first cancels the
 * pending timeout so a finished download is not reported as timed out. A hash mismatch and any
 * exception both report (null, false), and every path clears
 * DownloadHelper.restOfWorldFirmwareDownloadReference.
 */
package com.taltetix.rhaconnect.utils

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.FileDownloadTask
import com.taltetix.rhaconnect.error.RhaError
import java.io.File
import java.io.FileOutputStream
import timber.log.Timber

internal class RestOfWorldFirmwareSuccess(
    private val file: File,
    private val localFile: File,
    private val productHash: String,
    private val fileCallback: (File?, Boolean) -> Unit,
    private val cachePath: String
) : OnSuccessListener<FileDownloadTask.TaskSnapshot> {

    override fun onSuccess(taskSnapshot: FileDownloadTask.TaskSnapshot) {
        DownloadHelper.firmwareTimeoutHandler.removeCallbacksAndMessages(null)
        try {
            Timber.d("File found")
            // Opening the stream this way overwrites any existing contents of file.
            val fileStream = FileOutputStream(file)
            fileStream.write(localFile.readBytes())
            fileStream.close()

            // On a mismatch it reports (null, false) without caching, so this method does not hand
            // on a file that fails the check.
            if (!DownloadHelper.isHashValueValid(file, productHash)) {
                Tracking.logException(message = "getFirmwareFileNonRestOfWorld: firmware hash invalid")
                RhaError.handleError(
                    "Dld. Unable to download firmware",
                    RhaError.ErrorType.SOFT,
                    0
                )
                fileCallback(null, false)
                DownloadHelper.restOfWorldFirmwareDownloadReference = null
                return
            }

            cacheFile(file.readBytes(), cachePath)
            fileCallback(file, false)
            DownloadHelper.restOfWorldFirmwareDownloadReference = null
        } catch (e: Exception) {
            Tracking.logException(
                message = e.localizedMessage ?: "",
                throwable = e
            )
            RhaError.handleError(
                "Dld. Unable to download firmware",
                RhaError.ErrorType.SOFT,
                0
            )
            fileCallback(null, false)
            DownloadHelper.restOfWorldFirmwareDownloadReference = null
        }
    }
}
