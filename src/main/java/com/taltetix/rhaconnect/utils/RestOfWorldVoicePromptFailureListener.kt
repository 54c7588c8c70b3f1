/*
 * On a failed voice prompt download, it clears the pending stall check and logs and reports a soft
 * error. It then calls fileCallback with null and isPaused false, signalling failure rather than a
 * stall.
 */
package com.taltetix.rhaconnect.utils

import com.google.android.gms.tasks.OnFailureListener
import com.taltetix.rhaconnect.error.RhaError
import java.io.File

internal class RestOfWorldVoicePromptFailureListener(
    private val fileCallback: (File?, isPaused: Boolean) -> Unit
) : OnFailureListener {
    override fun onFailure(it: Exception) {
        DownloadHelper.voicePromptTimeoutHandler.removeCallbacksAndMessages(null)
        Tracking.logException(message = it.localizedMessage ?: "", throwable = it)
        RhaError.handleError("Dld. Unable to download firmware", RhaError.ErrorType.SOFT, 0)
        fileCallback.invoke(null, false)
    }
}
