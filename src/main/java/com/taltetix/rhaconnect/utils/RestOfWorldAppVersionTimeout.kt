package com.taltetix.rhaconnect.utils

import kotlin.jvm.internal.Ref

internal class RestOfWorldAppVersionTimeout(
    private val handlerStarted: Ref.BooleanRef,
    private val callback: () -> Unit
) : Runnable {

    override fun run() {
        // Mark the timeout as fired so a late download result is ignored
        handlerStarted.element = true
        DownloadHelper.alternativeAppVersion()
        callback()
    }
}
