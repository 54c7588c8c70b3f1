/*
 * Handles a successful Firebase read of the app version manifest. Unless the timeout has already
 * set the shared flag, it cancels the timeout, applies the bytes as text with newlines and tabs
 * removed, caches them and runs the callback.
 */
package com.taltetix.rhaconnect.utils

import com.google.android.gms.tasks.OnSuccessListener
import kotlin.jvm.internal.Ref
import timber.log.Timber

internal class RestOfWorldAppVersionSuccess(
    private val handlerStarted: Ref.BooleanRef,
    private val callback: () -> Unit
) : OnSuccessListener<ByteArray> {

    override fun onSuccess(byteArray: ByteArray) {
        if (!handlerStarted.element) {
            Timber.d("Manifest: Read Firebase version")
            DownloadHelper.firmwareTimeoutHandler.removeCallbacksAndMessages(null)
            DownloadHelper.changeAppVersions(String(byteArray).replace("\n", "").replace("\t", ""))
            cacheFile(byteArray, "rhaconnect-manifest-android")
            callback()
        }
    }
}
