/*
 * Function object that forwards each file and pause flag unchanged to the wrapped fileCallback.
 */
package com.taltetix.rhaconnect.utils

import java.io.File

internal class VoicePromptFileWrapper3(
    private val fileCallback: (File?, isPaused: Boolean) -> Unit
) : ((File?, Boolean) -> Unit) {
    override fun invoke(file: File?, isPaused: Boolean) {
        fileCallback(file, isPaused)
    }
}
