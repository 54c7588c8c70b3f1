/*
 * Shows two switches that ask a connected device to share as master or as slave. Each change goes
 * through the hosting activity, which must implement ShareGaiaInterface. onAttach registers this
 * fragment as a listener on that activity; if the cast fails, it reports a hard error and removes
 * itself. Turning one switch on disables the other, and turning it off enables it again. Outgoing
 * RHAP packets are forwarded to KelvinHomeScreenActivity, while incoming GAIA packets and status
 * callbacks are not acted on.
 */
package com.taltetix.rhaconnect.activities.devices.kelvin

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SwitchCompat

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.GaiaFragment
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.handlers.ShareRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.ShareRhapHandler.ShareGaiaInterface
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.Tracking
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

import timber.log.Timber

class KelvinShareFragment : GaiaFragment(), ShareRhapHandler.RhaShareRhapManagerListener {

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The cast throws ClassCastException when the host lacks the interface, so addListener
            // runs only for a host that passed the cast.
            activityCallback = context as ShareGaiaInterface
            activityCallback?.addListener(this)
        } catch (e: ClassCastException) {
            Tracking.logException(message = e.localizedMessage.orEmpty(), throwable = e)
            RhaError.handleError("App.Failed to display Share screen", RhaError.ErrorType.HARD, 0)
            // commitAllowingStateLoss lets the removal go through even if the activity has already
            // saved its state.
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Undoes the registration from onAttach before the reference is dropped.
        activityCallback?.removeListener(this)
        activityCallback = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_share, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let { activity ->
            firebaseAnalytics()?.setCurrentScreen(activity, Tracking.getScreenName("SHARE"), null)
        }

        // Both switches are read as nullable, so a layout without one simply leaves it unwired.
        val shareMasterSwitch: SwitchCompat? = requireView().findViewById(R.id.share_master_switch)
        shareMasterSwitch?.setOnCheckedChangeListener { _, isChecked ->
            masterToggleSwitch(isChecked)
        }

        val shareSlaveSwitch: SwitchCompat? = requireView().findViewById(R.id.share_slave_switch)
        shareSlaveSwitch?.setOnCheckedChangeListener { _, isChecked ->
            slaveToggleSwitch(isChecked)
        }
    }

    private fun masterToggleSwitch(isSwitchEnable: Boolean) {
        // For example, switching master on disables the slave switch, and switching master off
        // enables it again.
        requireView().findViewById<SwitchCompat>(R.id.share_slave_switch)?.isEnabled = !isSwitchEnable
        Timber.d("masterToggleSwitch $isSwitchEnable")
        // A false result from the send is reported as a hard communication error; with no
        // callback, such as after detach, this throws NullPointerException.
        if (!(activityCallback ?: throw NullPointerException()).sendMasterShare(isSwitchEnable)) {
            RhaError.handleError("Ble.Failed to communicate with device", RhaError.ErrorType.HARD, 0)
        }
    }

    private fun slaveToggleSwitch(isSwitchEnable: Boolean) {
        requireView().findViewById<SwitchCompat>(R.id.share_master_switch)?.isEnabled = !isSwitchEnable
        Timber.d("slaveToggleSwitch $isSwitchEnable")
        if (!(activityCallback ?: throw NullPointerException()).sendSlaveShare(isSwitchEnable)) {
            RhaError.handleError("Ble.Failed to communicate with device", RhaError.ErrorType.HARD, 0)
        }
    }

    /**
     * A safe cast means a host other than KelvinHomeScreenActivity, or no host, yields null, which
     * orFalse() turns into false.
     */
    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean = (activity as? KelvinHomeScreenActivity)
        ?.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface).orFalse()

    /**
     * Incoming GAIA packets are only logged, and false is returned.
     */
    override fun onReceiveGAIAPacket(data: ByteArray): Boolean {
        Timber.w("onReceiveGAIAPacket()")
        return false
    }

    /**
     * Forwards to the activity callback and throws NullPointerException when none is attached.
     */
    override fun onRemoveRHAPPacket(data: ByteArray): Boolean = (activityCallback ?: throw NullPointerException()).onRemoveRHAPPacket(data)

    /**
     * Device-reported status is ignored, so the switches show only what the user last set.
     */
    override fun onSetSlaveStatus(onOff: Boolean) {}

    override fun onSetMasterStatus(onOff: Boolean) {}

    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that window.
     */
    private var activityCallback: ShareGaiaInterface? = null

    companion object {

        internal fun newInstance(): KelvinShareFragment = KelvinShareFragment()
    }
}
