/*
 * Forwards each progress value, null included, unchanged to the wrapped callback.
 */
package com.taltetix.rhaconnect.utils

internal class VoicePromptProgressWrapper4(
    private val progressCallback: (Double?) -> Unit
) : ((Double?) -> Unit) {

    override fun invoke(progress: Double?) {
        progressCallback(progress)
    }
}
