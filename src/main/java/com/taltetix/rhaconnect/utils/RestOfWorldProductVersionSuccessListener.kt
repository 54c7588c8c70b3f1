/*
 * Applies manifest bytes read successfully. It clears the firmware timeout handler, applies the
 * UTF-8 text with newlines and tabs removed, caches the raw bytes and calls the callback.
 */
package com.taltetix.rhaconnect.utils

import com.google.android.gms.tasks.OnSuccessListener
import com.taltetix.rhaconnect.devices.DeviceData
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import timber.log.Timber

internal class RestOfWorldProductVersionSuccessListener(
    private val handlerStarted: Ref.BooleanRef,
    private val callback: () -> Unit
) : OnSuccessListener<ByteArray> {
    override fun onSuccess(it: ByteArray) {
        // Checked first, so a result arriving after the timeout neither overrides its fallback nor
        // calls the callback a second time.
        if (!handlerStarted.element) {
            Timber.d("Manifest: Read Firebase version")
            DownloadHelper.firmwareTimeoutHandler.removeCallbacksAndMessages(null)
            DownloadHelper.changeProductVersions(it.toString(Charsets.UTF_8).replace("\n", "").replace("\t", ""))
            cacheFile(it, "${DeviceData.deviceType?.prodName ?: ""}-manifest")
            callback.invoke()
        }
    }
}
