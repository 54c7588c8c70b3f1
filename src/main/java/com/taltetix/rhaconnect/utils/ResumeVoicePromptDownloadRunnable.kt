/*
 * Adapts a no-argument callback to Runnable, invoking it on each run.
 */
package com.taltetix.rhaconnect.utils

internal class ResumeVoicePromptDownloadRunnable(private val callback: () -> Unit) : Runnable {
    override fun run() { callback.invoke() }
}
