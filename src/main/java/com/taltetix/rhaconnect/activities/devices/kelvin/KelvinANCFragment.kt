/*
 * Builds and drives the Kelvin noise-control screen: a radio group of five modes (QA, ANC, Speech,
 * Environment, Off), three of which carry a level slider. initLayout adds the buttons once,
 * creates a RhaSeekBar for each slider row, hides all sliders and asks the activity callback for
 * the current levels. The updateUI overrides then show only the slider that belongs to the active
 * mode. Slider changes reach the device through sendAncLevel, sendSpeechLevel and
 * sendEnvironmentLevel, and packets go out through the hosting KelvinHomeScreenActivity.
 */
package com.taltetix.rhaconnect.activities.devices.kelvin

import android.view.LayoutInflater
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.CommonANCFragment
import com.taltetix.rhaconnect.activities.devices.common.seekbar.RhaSeekBar
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.orFalse
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

/**
 * Kelvin-specific ANC screen whose preset ids are QA 4, ANC 1, Speech 2, Environment 3 and Off 0;
 * updateUI switches on these same ids.
 */
class KelvinANCFragment : CommonANCFragment() {
    companion object {
        // Use this factory method to create a new instance of
        // this fragment.
        //
        // @return A new instance of fragment KelvinANCFragment.
        internal fun newInstance(): KelvinANCFragment {
            // Takes no arguments, so the new fragment has no bundle to restore.
            return KelvinANCFragment()
        }
    }

    /**
     * Calls the base setup first, then registers this fragment as a listener so level and mode
     * callbacks from the activity reach it.
     */
    override fun initLayout() {
        super.initLayout()

        // Register for callbacks
        activityCallback?.addListener(this)

        ancRhaRadioGroup = view!!.findViewById(com.taltetix.rhaconnect.R.id.radio_fragment_radio_group)
        // Buttons are added only while the group is empty, so running initLayout again does not
        // add a second set of rows.
        if (ancRhaRadioGroup.childCount == 0) {
            val layoutInflater: LayoutInflater? = activity?.layoutInflater

            // The let block runs only when an inflater exists, so view stays null exactly when
            // there is none, which the check after this block relies on.
            val view = layoutInflater?.let {
                // Add QA button
                ancRhaRadioGroup.addRHARadioButton(it, com.taltetix.rhaconnect.R.layout.settings_component_radio_button,
                    R.string.anc_qa, 4, ::ancQA)

                // Add ANC button and callbacks
                val ancView = ancRhaRadioGroup.addRHARadioButton(it,
                    com.taltetix.rhaconnect.R.layout.settings_component_radio_button_with_slider,
                    R.string.anc_anc, 1, ::ancAnc)
                // The ANC slider is built with 80 and 40, while Speech and Environment use 80 and
                // 20. It starts at the cached ANC level and writes changes back through
                // CachedAncLevelSetter.
                ancSeekBar = RhaSeekBar(
                    80,
                    40,
                    activityCallback!!.getCachedAncLevel(),
                    ::clearAll,
                    ::sendAncLevel,
                    ancView,
                    com.taltetix.rhaconnect.R.id.radioButtonSeekBar,
                    CachedAncLevelSetter(activityCallback!!)
                )

                // A tap anywhere on the row selects preset 1 and sends ANC mode directly, just as
                // the radio button itself would.
                ancView.setOnClickListener {
                    ancRhaRadioGroup.setRadioButtonByPreset(1)
                    ancAnc(0)
                }

                // Add Speech button and callbacks
                val speechView = ancRhaRadioGroup.addRHARadioButton(it,
                    com.taltetix.rhaconnect.R.layout.settings_component_radio_button_with_slider,
                    R.string.anc_speech, 2, ::ancSpeech)
                speechSeekBar = RhaSeekBar(
                    80,
                    20,
                    activityCallback!!.getCachedSpeechLevel(),
                    ::clearAll,
                    ::sendSpeechLevel,
                    speechView,
                    com.taltetix.rhaconnect.R.id.radioButtonSeekBar,
                    CachedSpeechLevelSetter(activityCallback!!)
                )

                // A row tap selects the Speech preset (2) and sends Speech mode.
                speechView.setOnClickListener {
                    ancRhaRadioGroup.setRadioButtonByPreset(2)
                    ancSpeech(0)
                }

                // Add Environment button and callbacks
                val envView = ancRhaRadioGroup.addRHARadioButton(
                    it,
                    com.taltetix.rhaconnect.R.layout.ambient_radio_button_with_slider,
                    R.string.anc_env,
                    3,
                    ::ancEnv
                )
                envSeekBar = RhaSeekBar(
                    80,
                    20,
                    activityCallback!!.getCachedEnvLevel(),
                    ::clearAll,
                    ::sendEnvironmentLevel,
                    envView,
                    com.taltetix.rhaconnect.R.id.radioButtonSeekBar,
                    CachedEnvLevelSetter(activityCallback!!)
                )

                // A row tap selects the Environment preset (3) and sends Environment mode.
                envView.setOnClickListener {
                    ancRhaRadioGroup.setRadioButtonByPreset(3)
                    ancEnv(0)
                }

                // Add off button
                ancRhaRadioGroup.addRHARadioButton(it,
                    com.taltetix.rhaconnect.R.layout.settings_component_radio_button, com.taltetix.rhaconnect.R.string.anc_off, 0, ::ancOff)
            }

            // Without an inflater the screen has no buttons, so the failure is logged and reported
            // as a hard error.
            if (view == null)
            {
                Tracking.logException(message = "KelvinANCFragment: layoutInflater is null")
                RhaError.handleError("App.Failed to display ANC screen", RhaError.ErrorType.HARD, 0)
            }
        }

        // Hide seekbars
        envSeekBar.handleSeekBarDisplay(false)
        ancSeekBar.handleSeekBarDisplay(false)
        speechSeekBar.handleSeekBarDisplay(false)

        // Refresh seekbars
        activityCallback?.getEnvironmentLevel()
        activityCallback?.getAncLevel()
        activityCallback?.getSpeechLevel()
    }

    /**
     * Shows at most one slider. For example, activeControl 2 (Speech) shows only the speech
     * slider, while -1, 0 (Off) and 4 (QA) hide all three. Any other value leaves the sliders as
     * they were.
     */
    override fun updateUI(activeControl: Int)
    {
        super.updateUI(activeControl)

        // After the fragment is detached the slider views may no longer be usable, so nothing is
        // changed.
        if (!isAdded) {
            return
        }

        when (activeControl) {
            -1 -> {
                envSeekBar.handleSeekBarDisplay(false)
                ancSeekBar.handleSeekBarDisplay(false)
                speechSeekBar.handleSeekBarDisplay(false)
            }
            0 -> {
                envSeekBar.handleSeekBarDisplay(false)
                ancSeekBar.handleSeekBarDisplay(false)
                speechSeekBar.handleSeekBarDisplay(false)
            }
            1 -> {
                envSeekBar.handleSeekBarDisplay(false)
                ancSeekBar.handleSeekBarDisplay(true)
                speechSeekBar.handleSeekBarDisplay(false)
            }
            2 -> {
                envSeekBar.handleSeekBarDisplay(false)
                ancSeekBar.handleSeekBarDisplay(false)
                speechSeekBar.handleSeekBarDisplay(true)
            }
            3 -> {
                envSeekBar.handleSeekBarDisplay(true)
                ancSeekBar.handleSeekBarDisplay(false)
                speechSeekBar.handleSeekBarDisplay(false)
            }
            4 -> {
                envSeekBar.handleSeekBarDisplay(false)
                ancSeekBar.handleSeekBarDisplay(false)
                speechSeekBar.handleSeekBarDisplay(false)
            }
        }
    }

    /**
     * Shows the ANC slider and hides the speech slider; the environment slider is not changed
     * here.
     */
    override fun updateUIAncOn() {
        super.updateUIAncOn()

        if (!isAdded) {
            return
        }

        ancSeekBar.handleSeekBarDisplay(true)
        speechSeekBar.handleSeekBarDisplay(false)
    }

    override fun updateUIAncOff() {
        super.updateUIAncOff()

        if (!isAdded) {
            return
        }

        ancSeekBar.handleSeekBarDisplay(false)
        speechSeekBar.handleSeekBarDisplay(false)
    }

    /**
     * Hides the ANC and speech sliders; the environment slider is left for updateUI to show.
     */
    override fun updateUIEnv() {
        super.updateUIEnv()

        if (!isAdded) {
            return
        }

        ancSeekBar.handleSeekBarDisplay(false)
        speechSeekBar.handleSeekBarDisplay(false)
    }

    override fun updateUISpeech() {
        super.updateUISpeech()

        ancSeekBar.handleSeekBarDisplay(false)
        speechSeekBar.handleSeekBarDisplay(true)
    }

    override fun updateUIQa() {
        super.updateUIQa()

        if (!isAdded) {
            return
        }

        ancSeekBar.handleSeekBarDisplay(false)
        speechSeekBar.handleSeekBarDisplay(false)
    }

    /**
     * Sends only when hosted by KelvinHomeScreenActivity; any other host, or a null activity,
     * makes orFalse return false.
     */
    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean {
        return (activity as? KelvinHomeScreenActivity)?.sendRHAPPacket(
            packet,
            isOverwritable,
            rhapHandlerInterface
        ).orFalse()
    }

    /**
     * Passed to the ANC RhaSeekBar as its send callback, so each slider change is forwarded
     * through the activity callback.
     */
    private fun sendAncLevel(level: Int) {
        activityCallback?.setAncLevel(level)
    }

    private fun sendSpeechLevel(level: Int) {
        activityCallback?.setSpeechLevel(level)
    }
}
