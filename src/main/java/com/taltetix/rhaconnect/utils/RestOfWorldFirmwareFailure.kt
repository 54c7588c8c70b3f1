/*
 * Handles a failed Firebase firmware download. It cancels the pending timeout, logs the exception,
 * reports a soft error, and then calls fileCallback and clears
 * DownloadHelper.restOfWorldFirmwareDownloadReference.
 */
package com.taltetix.rhaconnect.utils

import com.google.android.gms.tasks.OnFailureListener
import com.taltetix.rhaconnect.error.RhaError
import java.io.File

internal class RestOfWorldFirmwareFailure(
    private val fileCallback: (File?, Boolean) -> Unit
) : OnFailureListener {

    override fun onFailure(exception: Exception) {
        DownloadHelper.firmwareTimeoutHandler.removeCallbacksAndMessages(null)
        Tracking.logException(
            message = exception.localizedMessage ?: "",
            throwable = exception
        )
        RhaError.handleError(
            "Dld. Unable to download firmware",
            RhaError.ErrorType.SOFT,
            0
        )
        // Passing false marks this as a failure rather than a timeout.
        fileCallback(null, false)
        DownloadHelper.restOfWorldFirmwareDownloadReference = null
    }
}
