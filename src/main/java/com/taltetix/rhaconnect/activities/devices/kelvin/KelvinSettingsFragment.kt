/*
 * Builds the device settings list as a fixed sequence of rows. Most rows open a settings activity,
 * two rows display static text only, and an extra enhancements row appears only in beta build
 * flavors. The standby mode row shows the current auto timer text. updateAutoTimer refreshes that
 * text on every resume and whenever the home activity receives a new timer status, finding the row
 * by its position in the list.
 */
package com.taltetix.rhaconnect.activities.devices.kelvin

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.taltetix.rhaconnect.BuildConfig
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.CommonSettingsFragment
import com.taltetix.rhaconnect.activities.settings.SettingsAssistantActivity
import com.taltetix.rhaconnect.activities.settings.SettingsAutoTimerActivity
import com.taltetix.rhaconnect.activities.settings.SettingsEnhancementsActivity
import com.taltetix.rhaconnect.activities.settings.SettingsWearDetectionActivity
import com.taltetix.rhaconnect.utils.gone
import com.taltetix.rhaconnect.utils.show

class KelvinSettingsFragment : CommonSettingsFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Row order matters: updateAutoTimer finds the standby row at child index 4, so adding or
        // removing a row above it breaks that lookup.
        addPairActivity(R.string.settings_main_set_assistant, null, null, null, SettingsAssistantActivity::class.java)
        addPairDummy(R.string.settings_main_tap_and_swipe, null, null)
        addPairActivity(R.string.settings_main_wear_detection, null, null, null, SettingsWearDetectionActivity::class.java)
        addPairDummy(R.string.settings_main_set_voice_prompt_lang, null, "English")
        addPairActivity(R.string.settings_main_standby_mode, null, getAutoTimerText(), null, SettingsAutoTimerActivity::class.java)
        // Matches any build flavor whose name contains "beta".
        if (BuildConfig.FLAVOR.contains("beta")) {
            addPairActivity(R.string.settings_enhancements, null, null, null, SettingsEnhancementsActivity::class.java)
        }
        addScrollEnd()
    }

    /**
     * Runs on every resume, for example after returning from a settings activity opened from one
     * of the rows, so the standby text stays current.
     */
    override fun onResume() {
        super.onResume()
        updateAutoTimer()
    }

    /**
     * Does nothing if the view is not yet created or the layout has fewer than five children,
     * because getChildAt returns null for an index out of range. Null or blank text hides the
     * subtext; any other text is shown in it.
     */
    override fun updateAutoTimer() {
        // The fifth row holds the standby mode entry
        view?.findViewById<LinearLayout>(R.id.settings_main_layout_options)?.let {
            val row5 = it.getChildAt(4)
            row5?.let {
                var autoTimerText = getAutoTimerText()
                if (autoTimerText.isNullOrBlank()) {
                    row5.findViewById<TextView>(R.id.settings_subtext).gone()
                } else {
                    row5.findViewById<TextView>(R.id.settings_subtext).show()
                    row5.findViewById<TextView>(R.id.settings_subtext).text = autoTimerText
                }
            }
        }
    }

    companion object {
        internal fun newInstance(): KelvinSettingsFragment {
            return KelvinSettingsFragment()
        }
    }
}
