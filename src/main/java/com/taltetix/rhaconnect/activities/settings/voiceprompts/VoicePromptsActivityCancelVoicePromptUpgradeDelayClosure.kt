package com.taltetix.rhaconnect.activities.settings.voiceprompts

/**
 * No-op callback.
 */
internal object VoicePromptsActivityCancelVoicePromptUpgradeDelayClosure : () -> Unit {
    override fun invoke() {
    }
}
