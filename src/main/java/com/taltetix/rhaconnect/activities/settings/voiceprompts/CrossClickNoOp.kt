/*
 * Singleton () -> Unit whose invoke has an empty body, so calls change nothing.
 */
package com.taltetix.rhaconnect.activities.settings.voiceprompts

/**
 * No-op callback.
 */
internal object CrossClickNoOp : () -> Unit {
    override fun invoke() {
    }
}
