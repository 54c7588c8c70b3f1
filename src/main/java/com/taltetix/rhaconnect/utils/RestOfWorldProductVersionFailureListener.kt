/*
 * On a failed read of the version manifest, it acts only if the timeout has not already set the
 * shared flag. It then clears the firmware timeout handler, applies the alternative product
 * versions and calls the callback.
 */
package com.taltetix.rhaconnect.utils

import com.google.android.gms.tasks.OnFailureListener
import kotlin.jvm.internal.Ref
import timber.log.Timber

internal class RestOfWorldProductVersionFailureListener(
    private val handlerStarted: Ref.BooleanRef,
    private val callback: () -> Unit
) : OnFailureListener {
    override fun onFailure(it: Exception) {
        Timber.d("Manifest: Failed to read Firebase version")
        if (!handlerStarted.element) {
            DownloadHelper.firmwareTimeoutHandler.removeCallbacksAndMessages(null)
            DownloadHelper.alternativeProductVersion()
            callback.invoke()
        }
    }
}
