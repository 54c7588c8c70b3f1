package com.taltetix.rhaconnect.utils

import kotlin.jvm.internal.Ref

internal class RestOfWorldProductVersionTimeoutRunnable(
    private val handlerStarted: Ref.BooleanRef,
    private val callback: () -> Unit
) : Runnable {
    override fun run() {
        // Flag the timeout so a late download result is ignored
        handlerStarted.element = true
        DownloadHelper.alternativeProductVersion()
        callback.invoke()
    }
}
