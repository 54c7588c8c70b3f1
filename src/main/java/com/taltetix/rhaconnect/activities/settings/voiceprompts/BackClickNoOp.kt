/*
 * Passed where a () -> Unit is required; invoking it changes no state.
 */
package com.taltetix.rhaconnect.activities.settings.voiceprompts

/**
 * No-op callback.
 */
internal object BackClickNoOp : () -> Unit {
    override fun invoke() {
    }
}
