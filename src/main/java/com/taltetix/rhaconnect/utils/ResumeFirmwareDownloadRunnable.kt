package com.taltetix.rhaconnect.utils

private class ResumeFirmwareDownloadRunnable(private val callback: () -> Unit) : Runnable {
    override fun run() {
        callback.invoke()
    }
}
