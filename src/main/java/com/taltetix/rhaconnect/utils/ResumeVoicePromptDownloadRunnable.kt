package com.taltetix.rhaconnect.utils

private class ResumeVoicePromptDownloadRunnable(private val callback: () -> Unit) : Runnable {
    override fun run() { callback.invoke() }
}
