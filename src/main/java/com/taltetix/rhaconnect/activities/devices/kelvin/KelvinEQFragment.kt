/*
 * Shows a Kelvin device's EQ options and a button that opens the custom EQ screen, and routes EQ
 * packets to the hosting activity. The button is shown or hidden by whether the device protocol
 * supports custom EQ. playing() records whether music is active, and customiseEQ() reads that flag
 * on each tap to refuse or allow the custom screen.
 */
package com.taltetix.rhaconnect.activities.devices.kelvin

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.TransitionBaseActivity
import com.taltetix.rhaconnect.activities.devices.common.CommonEQFragment
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.orFalse
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

class KelvinEQFragment : CommonEQFragment() {
    // Set when no music is playing; the custom EQ screen is then refused.
    private var shouldDisableButton = false
    companion object {
        internal fun newInstance() = KelvinEQFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_kelvin_radio_group, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The click listener below is attached whether or not the button is visible.
        if (DeviceData.protocolInterface.isCustomEQSupported) {
            requireView().findViewById<TextView>(R.id.kelvin_customise_eq_button).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.kelvin_customise_eq_button).visibility =
                View.GONE
        }
        requireView().findViewById<TextView>(R.id.kelvin_customise_eq_button).setOnClickListener {
            customiseEQ()
        }
        // Seeds the flag from whether the audio manager reports active music.
        playing(activityCallback?.audioManager?.isMusicActive.orFalse())
    }

    /**
     * Only re-enables the button; disabling happens later, on a tap. For example, playing(false)
     * leaves the button enabled until it is tapped, and a following playing(true) enables it again
     * and restores the ripple background.
     */
    fun playing(isPlaying: Boolean) {
        if (isPlaying) {
            requireView().findViewById<TextView>(R.id.kelvin_customise_eq_button)?.isEnabled = true
            requireView().findViewById<TextView>(R.id.kelvin_customise_eq_button).background =
                resources.getDrawable(R.drawable.button_ripple_effect, null)
        }
        shouldDisableButton = !isPlaying
    }

    private fun customiseEQ() {
        // A refused tap disables the button and swaps to the disabled background, so later taps do
        // nothing until playing(true) runs.
        if (shouldDisableButton) {
            requireView().findViewById<TextView>(R.id.kelvin_customise_eq_button)?.isEnabled = false
            Toast.makeText(activity, "Please make sure music is playing before selecting this option", Toast.LENGTH_LONG).show()
            requireView().findViewById<TextView>(R.id.kelvin_customise_eq_button).background =
                resources.getDrawable(R.drawable.button_disable_effect, null)
        } else {
            activity?.let { (it as TransitionBaseActivity).displayFragment(KelvinCustomEQFragment.newInstance()) }
        }
    }

    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface,
    ): Boolean {
        // Returns the host activity's result unchanged.
        return (activity as KelvinHomeScreenActivity).sendRHAPPacket(
            packet,
            isOverwritable,
            rhapHandlerInterface
        )
    }
}
