/*
 * Builds the Maxwell ANC screen on top of CommonANCFragment. initLayout fills the shared radio
 * group with an environment row that carries a seek bar and an "Ambient off" row. It then hides
 * the seek bar, caches the preset taken from DeviceData.protocolInterface and asks for the current
 * environment level. Without a protocol interface, only an error is logged. Outgoing packets are
 * routed to MaxwellHomeScreenActivity.
 */
package com.taltetix.rhaconnect.activities.devices.maxwell

import android.annotation.SuppressLint

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.CommonANCFragment
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.activities.devices.common.seekbar.RhaSeekBar
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.orFalse
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

import timber.log.Timber

class MaxwellANCFragment : CommonANCFragment() {

    @SuppressLint("InflateParams")

    override fun initLayout() {
        // Every setup step below depends on protocolInterface being set.
        DeviceData.protocolInterface?.let { protocolInterface ->
            activityCallback?.addListener(this)
            ancRhaRadioGroup = requireView().findViewById(R.id.radio_fragment_radio_group)

            // Rows are added only when the group is empty, so a repeated call does not add
            // duplicates.
            if (ancRhaRadioGroup.childCount == 0) {
                val layoutInflater = activity?.layoutInflater
                    layoutInflater?.let {
                    val customRadioButton = ancRhaRadioGroup.addRHARadioButton(
                        layoutInflater,
                        R.layout.ambient_radio_button_with_slider,
                        R.string.anc_env,
                        3,
                        ::ancEnv
                    )

                    // The slider spans 20 to 80 and starts at the cached environment level, and it
                    // throws NullPointerException with no callback. The cache setter is bound to
                    // the callback present at this moment.
                    this.envSeekBar = RhaSeekBar(
                        maxProgress = 80,
                        minProgress = 20,
                        progress = activityCallback?.getCachedEnvLevel() ?: throw NullPointerException(),
                        setAncControlCallback = ::clearAll,
                        setEnvironmentLevelCallback = ::sendEnvironmentLevel,
                        radioButton = customRadioButton,
                        seekBarId = R.id.radioButtonSeekBar,
                        setCachedEnvLevelCallback = (activityCallback ?: throw NullPointerException())::setCachedEnvLevel
                    )

                    ancRhaRadioGroup.addRHARadioButton(
                        layoutInflater,
                        R.layout.settings_component_radio_button,
                        R.string.ambient_off,
                        0, ::ancOff
                    )
                    } ?: kotlin.run {
                    Tracking.logException(message = "MaxwellANCFragment: layoutInflater is null")
                    RhaError.handleError("Ble.Failed to display ANC Screen", RhaError.ErrorType.HARD, 0)
                }
            }
            // The slider starts hidden.
            this.envSeekBar.handleSeekBarDisplay(
                isVisible = false
            )
            // The protocol's bitFieldNoSetting value is stored as the cached ANC preset, converted
            // to Int.
            activityCallback?.setANCCachedPreset(protocolInterface.bitFieldNoSetting.toInt())
            activityCallback?.getEnvironmentLevel()
        } ?: run {
            Timber.e("protocolInterface  DeviceData.protocolInterface is null")
        }
    }

    override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface): Boolean {
        // With any other host, or none, the safe cast gives null and orFalse() returns false.
        val maxwellActivity: MaxwellHomeScreenActivity? = activity as? MaxwellHomeScreenActivity?
        return maxwellActivity?.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface).orFalse()
    }

    // Maxwell's off row is "Ambient off", not the common "ANC off"
    override fun updateUIAncOff() {
        super.updateUIAncOff()
        ancRhaRadioGroup.setRadioButtonByStringId(R.string.ambient_off)
    }

    // The device level is one above the slider level (EarbudHomeScreenActivity sends level + 1)
    override fun setEnvironmentLevel(level: Int) {
        // For example, a device level of 51 is passed on as 50.
        super.setEnvironmentLevel(level - 1)
    }

    companion object {
        /**
         * Factory used to create the fragment.
         */
        internal fun newInstance(): MaxwellANCFragment = MaxwellANCFragment()
    }
}
