package com.taltetix.rhaconnect.activities.settings.voiceprompts

/**
 * No-op callback.
 */
internal object VoicePromptsActivityCancelVoicePromptUpgradeDelayClosure2 : () -> Unit {
    override fun invoke() {
    }
}
