/*
 * Builds the settings screen for the bell device as a column of rows: four rows that open other
 * screens, a power-off row that asks for confirmation in a dialog, then a closing scroll end. Two
 * rows carry subtext taken from the current device state: the voice prompt language and the
 * standby timer text. The update methods later rewrite that subtext by finding each row at a fixed
 * child index, so the order of the add calls in onViewCreated has to match those indices. The
 * standby subtext is refreshed on every resume.
 */
package com.taltetix.rhaconnect.activities.devices.bell

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.CommonSettingsFragment
import com.taltetix.rhaconnect.activities.settings.SettingsAutoTimerActivity
import com.taltetix.rhaconnect.activities.settings.SettingsWearDetectionActivity
import com.taltetix.rhaconnect.activities.settings.voiceprompts.VoicePromptsActivity
import com.taltetix.rhaconnect.controls.RHADialog
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.gone
import com.taltetix.rhaconnect.utils.show
import java.util.Locale

class BellSettingsFragment : CommonSettingsFragment() {

    /**
     * Rows are added in this order: tap and swipe, wear detection, voice prompts, standby.
     * updateVoicePromptLanguage reads child 2 and updateAutoTimer reads child 3, so inserting or
     * reordering rows here points those updates at the wrong row.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //add tap and swipe setup menu
        addPairActivity(R.string.settings_main_tap_and_swipe, null, null,
            null, BellCustomizationActivity::class.java)

        //add wear detection setting
        addPairActivity(R.string.settings_main_wear_detection, null, null,
            null, SettingsWearDetectionActivity::class.java)

        //add voice prompts setting
        val language = DeviceData.currentLanguage.lowercase(Locale.getDefault())
            .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
        // The language is lowercased and then its first letter is title-cased, e.g. ENGLISH
        // becomes English. updateVoicePromptLanguage repeats the same transform, so the two must
        // change together.
        addPairActivity(R.string.settings_main_set_voice_prompt_lang, null, language, null,
            VoicePromptsActivity::class.java)

        //add stand by timer
        addPairActivity(R.string.settings_main_standby_mode, null, getAutoTimerText(),
            null, SettingsAutoTimerActivity::class.java)

        //add power off button
        addPairClick(R.string.settings_main_power_off) {
            // The selection is tracked on the row tap, before the user confirms or cancels.
            Tracking.trackUserSelection("POWER_OFF_SELECTION", "POWER_OFF_SELECTION")
            RHADialog(activityCallback as Context)
                .setDialogTitle(getString(R.string.power_off_dialog_title))
                .setTextBody(getString(R.string.power_off_dialog_body))
                .setPositiveButton(getString(R.string.button_ok)) {
                    // The handler comes from the host activity callback. When it is missing,
                    // nothing is sent to the device; the failure is logged and reported as a HARD
                    // error instead.
                    val handler = activityCallback?.timerHandler
                    if (handler != null) {
                        // powerOff first: a virtual device acknowledges setAutoTimer at once
                        handler.setPowerOff(true)
                        handler.setAutoTimer(128)
                    } else {
                        Tracking.logException(message = "handler is null for settings_main_power_off click")
                        RhaError.handleError("UX.No handler for settings screen", RhaError.ErrorType.HARD, 0)
                    }
                }
                .setNegativeButton(getString(R.string.cancel_button))
                .setDismissable(false)
                .show()
        }

        // Added after all rows, so it sits below the power-off row and leaves the indices of the
        // earlier rows unchanged.
        addScrollEnd()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the standby subtext each time the fragment resumes, for example on return from
        // the timer screen opened by its row.
        updateAutoTimer()
    }

    /**
     * Rewrites the subtext of the voice prompt row (child 2). A blank language hides the subtext
     * rather than showing an empty line, and a missing layout or row leaves the screen unchanged.
     */
    override fun updateVoicePromptLanguage() {
        //fetch options layout
        val options = requireView().findViewById<LinearLayout>(R.id.settings_main_layout_options)
        if (options != null) {
            //fetch language button
            val button = options.getChildAt(2)

            if (button != null) {
                //fetch important views
                val language = DeviceData.currentLanguage
                if (language.isBlank()) {
                    val subText = button.findViewById<TextView>(R.id.settings_subtext)
                    subText.gone()
                } else {
                    val subText = button.findViewById<TextView>(R.id.settings_subtext)
                    subText.show()

                    subText.text = language.lowercase(Locale.getDefault())
                        .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
                }
            }
        }
    }

    /**
     * Rewrites the subtext of the standby row (child 3) from getAutoTimerText. Blank text hides
     * the subtext, and getChildAt returning null for a missing index leaves the screen as it is.
     */
    override fun updateAutoTimer() {
        //fetch options layout
        val options = requireView().findViewById<LinearLayout>(R.id.settings_main_layout_options)
        if (options != null) {
            //fetch auto timer button
            val button = options.getChildAt(3)

            if (button != null) {
                //fetch important views
                val timeText = getAutoTimerText()
                if (timeText.isBlank()) {
                    val subText = button.findViewById<TextView>(R.id.settings_subtext)
                    subText.gone()
                } else {
                    val subText = button.findViewById<TextView>(R.id.settings_subtext)
                    subText.show()
                    subText.text = timeText
                }
            }
        }
    }

    companion object {
        /**
         * Takes no arguments; the fragment reads its values from DeviceData and getAutoTimerText
         * when its view is created.
         */
        internal fun newInstance(): BellSettingsFragment {
            return BellSettingsFragment()
        }
    }
}
