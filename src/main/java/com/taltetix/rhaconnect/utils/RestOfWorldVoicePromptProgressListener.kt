/*
 * Reports voice prompt download progress as a percentage and re-arms the stall check on every
 * update. Each event clears the voice prompt timeout handler and, unless downloads are paused,
 * posts a 30-second callback that reports a stall through fileCallback(null, true).
 */
package com.taltetix.rhaconnect.utils

import com.google.firebase.storage.FileDownloadTask
import com.google.firebase.storage.OnProgressListener
import java.io.File

internal class RestOfWorldVoicePromptProgressListener(
    private val progressCallback: (Double) -> Unit,
    private val fileCallback: (File?, isPaused: Boolean) -> Unit
) : OnProgressListener<FileDownloadTask.TaskSnapshot> {
    override fun onProgress(taskSnapshot: FileDownloadTask.TaskSnapshot) {
        DownloadHelper.voicePromptTimeoutHandler.removeCallbacksAndMessages(null)
        // For example, 300 of 1200 bytes transferred reports 25.0.
        progressCallback.invoke(taskSnapshot.bytesTransferred * 100.0 / taskSnapshot.totalByteCount)
        if (DownloadHelper.isVoicePromptDownloadPaused) {
            return
        }

        // Report a stalled download if no progress arrives within 30 seconds
        DownloadHelper.voicePromptTimeoutHandler.postDelayed(object : Runnable {
            override fun run() {
                fileCallback.invoke(null, true)
            }
        }, 30000L)
    }
}
