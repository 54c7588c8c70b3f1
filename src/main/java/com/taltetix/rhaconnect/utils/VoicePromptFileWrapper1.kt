package com.taltetix.rhaconnect.utils

import java.io.File

private class VoicePromptFileWrapper1(
    private val fileCallback: (File?, isPaused: Boolean) -> Unit
) : ((File?, isPaused: Boolean) -> Unit) {
    override fun invoke(file: File?, isPaused: Boolean) {
        fileCallback(file, isPaused)
    }
}
