/*
 * Finishes a voice prompt download by copying localFile into file and verifying the copy against
 * productHash. Only then does it cache the copy under fileName and hand it to fileCallback. A hash
 * mismatch or any exception during the copy logs and reports a soft error and calls fileCallback
 * with null and isPaused false. The stall timer is cleared first so it cannot fire after the
 * download has finished.
 */
package com.taltetix.rhaconnect.utils

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.storage.FileDownloadTask
import com.taltetix.rhaconnect.error.RhaError
import java.io.File
import java.io.FileOutputStream
import timber.log.Timber

internal class RestOfWorldVoicePromptSuccessListener(
    private val file: File,
    private val localFile: File,
    private val productHash: String,
    private val fileName: String,
    val fileCallback: (File?, isPaused: Boolean) -> Unit
) : OnSuccessListener<FileDownloadTask.TaskSnapshot> {
    override fun onSuccess(taskSnapshot: FileDownloadTask.TaskSnapshot) {
        DownloadHelper.voicePromptTimeoutHandler.removeCallbacksAndMessages(null)
        try {
            Timber.d("File found")
            val outputStream = FileOutputStream(file)
            outputStream.write(localFile.readBytes())
            outputStream.close()
            // The hash is checked on the copied file, so a faulty copy is caught as well as a
            // faulty download.
            if (!DownloadHelper.isHashValueValid(file, productHash)) {
                Tracking.logException(message = "getVoicePromptRestOfWorld: hash invalid")
                RhaError.handleError("Dld. Unable to download firmware", RhaError.ErrorType.SOFT, 0)
                fileCallback.invoke(null, false)
                return
            }
            cacheFile(file.readBytes(), fileName)
            fileCallback.invoke(file, false)
        } catch (e: Exception) {
            Tracking.logException(message = e.localizedMessage ?: "", throwable = e)
            RhaError.handleError("Dld. Unable to download firmware", RhaError.ErrorType.SOFT, 0)
            fileCallback.invoke(null, false)
        }
    }
}
