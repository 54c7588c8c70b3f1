/*
 * Builds the Maxwell settings list as rows that open the assistant, tap-and-swipe, wear detection
 * and standby screens, plus a fixed voice-prompt row. The standby row shows the current auto-timer
 * text as subtext. The activity or onResume refreshes that row through updateAutoTimer, which
 * finds it by position in the options layout.
 */
package com.taltetix.rhaconnect.activities.devices.maxwell

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.CommonSettingsFragment
import com.taltetix.rhaconnect.activities.settings.SettingsAssistantActivity
import com.taltetix.rhaconnect.activities.settings.SettingsAutoTimerActivity
import com.taltetix.rhaconnect.activities.settings.SettingsWearDetectionActivity
import com.taltetix.rhaconnect.utils.gone
import com.taltetix.rhaconnect.utils.show

class MaxwellSettingsFragment : CommonSettingsFragment() {

    companion object {
        internal fun newInstance() = MaxwellSettingsFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        addPairActivity(
            R.string.settings_main_set_assistant,
            activity = SettingsAssistantActivity::class.java
        )

        // Change Tap and Swipe
        addPairActivity(
            R.string.settings_main_tap_and_swipe,
            activity = MaxwellCustomizationActivity::class.java
        )

        addPairActivity(
            R.string.settings_main_wear_detection,
            activity = SettingsWearDetectionActivity::class.java
        )

        // voice prompt lang
        addPairDummy(R.string.settings_main_set_voice_prompt_lang, displaySubtextString = "English")

        addPairActivity(
            R.string.settings_main_standby_mode, displaySubtextString = getAutoTimerText(),
            activity = SettingsAutoTimerActivity::class.java
        )

        addScrollEnd()
    }

    override fun onResume() {
        super.onResume()
        // Rereads autoTimerText on each resume, so a value changed in SettingsAutoTimerActivity
        // shows when the user returns.
        updateAutoTimer()
    }

    override fun updateAutoTimer() {
        // When the view is not created yet, view is null and the update is skipped.
        view?.findViewById<LinearLayout>(R.id.settings_main_layout_options)
            ?.let {
                // Index 4 is the fifth child, which is the standby row in the order added above.
                // Adding or reordering rows before it, or the base class adding rows first, would
                // make this change another row.
                it.getChildAt(4)?.apply {
                    getAutoTimerText().also { str ->
                        if (str.isBlank()) {
                            // A blank text hides the subtext line instead of showing an empty one.
                            findViewById<TextView>(R.id.settings_subtext).gone()
                        } else {
                            findViewById<TextView>(R.id.settings_subtext).show()
                            findViewById<TextView>(R.id.settings_subtext).text = str
                        }
                    }
                }
            }
    }
}
