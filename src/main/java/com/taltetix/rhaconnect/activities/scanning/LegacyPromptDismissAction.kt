/*
 * A no-argument callback that only records the legacy prompt's dismissal as a tracked user
 * selection.
 */
package com.taltetix.rhaconnect.activities.scanning

import com.taltetix.rhaconnect.utils.Tracking

object LegacyPromptDismissAction : () -> Unit {
    override fun invoke() {
        Tracking.trackUserSelection("LEGACY_PROMPT_SELECTION", "LEGACY_PROMPT_DISMISS")
    }
}
