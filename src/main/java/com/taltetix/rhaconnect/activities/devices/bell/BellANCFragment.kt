/*
 * Builds and drives the noise-control screen for the Bell device as three radio presets (noise
 * cancelling, ambient with a level slider, off), with the shared behaviour inherited from
 * CommonANCFragment. Outgoing packets go through the host BellHomeScreenActivity. Incoming
 * environment levels are shifted down by one before the base class handles them. initLayout needs
 * activityCallback to be set, because the slider reads and writes its cached level there.
 */
package com.taltetix.rhaconnect.activities.devices.bell

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.CommonANCFragment
import com.taltetix.rhaconnect.activities.devices.common.seekbar.RhaSeekBar
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.orFalse
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

class BellANCFragment : CommonANCFragment() {

    /**
     * Forwards the packet to the host activity. The safe cast yields null when the host is not a
     * BellHomeScreenActivity, and orFalse turns that into a false result.
     */
    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean {
        return (activity as? BellHomeScreenActivity)?.sendRHAPPacket(
            packet = packet,
            overWrite = isOverwritable,
            rhapHandlerInterface = rhapHandlerInterface
        ).orFalse()
    }

    override fun initLayout() {
        activityCallback?.addListener(this)
        val activity = activity
        ancRhaRadioGroup = requireView().findViewById(R.id.radio_fragment_radio_group)
        // Buttons are created only while the group is empty, so a repeated initLayout call reuses
        // the existing buttons instead of adding duplicates.
        if (ancRhaRadioGroup.childCount == 0) {
            val layoutInflater = activity?.layoutInflater
            // Presets: 1 = ANC, 3 = ambient, 0 = off
            if (layoutInflater != null) {
                ancRhaRadioGroup.addRHARadioButton(
                    layoutInflater = layoutInflater,
                    layoutResId = R.layout.settings_component_radio_button,
                    stringResId = R.string.anc_anc,
                    presetId = 1,
                    callback = this::ancAnc
                )
                val ancEnvButton = ancRhaRadioGroup.addRHARadioButton(
                    layoutInflater = layoutInflater,
                    layoutResId = R.layout.ambient_radio_button_with_slider,
                    stringResId = R.string.anc_env,
                    presetId = 3,
                    callback = this::ancEnv
                )
                // The ambient preset's slider is limited to 20..80 and starts at the cached level.
                // The !! calls throw if activityCallback is null at this point.
                envSeekBar = RhaSeekBar(
                    maxProgress = 80,
                    minProgress = 20,
                    progress = activityCallback!!.getCachedEnvLevel(),
                    setAncControlCallback = this::clearAll,
                    setEnvironmentLevelCallback = this::sendEnvironmentLevel,
                    radioButton = ancEnvButton,
                    seekBarId = R.id.radioButtonSeekBar,
                    setCachedEnvLevelCallback = activityCallback!!::setCachedEnvLevel
                )
                // Tapping the ambient row itself selects preset 3 and applies ambient mode with
                // argument 0.
                ancEnvButton.setOnClickListener {
                    ancRhaRadioGroup.setRadioButtonByPreset(3)
                    ancEnv(0)
                }
                ancRhaRadioGroup.addRHARadioButton(
                    layoutInflater = layoutInflater,
                    layoutResId = R.layout.settings_component_radio_button,
                    stringResId = R.string.anc_off,
                    presetId = 0,
                    callback = this::ancOff
                )
            } else {
                Tracking.logException(
                    message = "BellANCFragment: layoutInflater is null"
                )
                RhaError.handleError(
                    "Ux.Failed to create layout",
                    RhaError.ErrorType.SOFT,
                    0
                )
            }
        }
        // This runs even when the buttons already existed: the slider starts hidden, then the
        // current environment level is requested.
        envSeekBar.handleSeekBarDisplay(isVisible = false)
        activityCallback?.getEnvironmentLevel()
    }

    companion object {
        internal fun newInstance(): BellANCFragment {
            val fragment = BellANCFragment()
            return fragment
        }
    }

    /**
     * The incoming level is lowered by one before the base handling, so 51 becomes 50.
     */
    override fun setEnvironmentLevel(level: Int) {
        super.setEnvironmentLevel(level - 1)
    }
}
