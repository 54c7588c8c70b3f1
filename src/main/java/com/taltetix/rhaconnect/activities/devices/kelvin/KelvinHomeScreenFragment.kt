/*
 * The home tab of the Kelvin headphones: one battery gauge (from the GATT battery level), the
 * device name, the media controls and the help icon with its update badge. It follows the earbud
 * home tab, with a single battery instead of a left and a right one.
 */
package com.taltetix.rhaconnect.activities.devices.kelvin

import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.TransitionBaseActivity
import com.taltetix.rhaconnect.activities.devices.common.CommonHomeScreenActivity
import com.taltetix.rhaconnect.activities.devices.common.GaiaFragment
import com.taltetix.rhaconnect.activities.devices.common.HomeScreenFragmentInterface
import com.taltetix.rhaconnect.activities.settings.ConnectedHelpActivity
import com.taltetix.rhaconnect.controls.MainBatteryView
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.handlers.RemoteRhapHandler
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.RHAAudioController
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.colour
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.show

/**
 * The host activity must implement HomeScreenFragmentInterface, which supplies the remote handler,
 * the remote manager, the audio manager, the GATT state and battery requests. If the host does not
 * implement it, the fragment removes itself.
 */
class KelvinHomeScreenFragment : GaiaFragment() {
    companion object {
        internal fun newInstance(): KelvinHomeScreenFragment = KelvinHomeScreenFragment()
    }

    /**
     * This is held only from onAttach to onDetach. Most uses go through ?., so calls outside that
     * span do nothing.
     */
    private var activityCallback: HomeScreenFragmentInterface? = null
    private var remoteGaiaHandler: RemoteRhapHandler? = null
    private var rhaAudioController: RHAAudioController? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_home_kelvin, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        animateInFragment(view.findViewById(R.id.homescreen_kelvin_main_layout))

        remoteGaiaHandler = activityCallback?.remoteGaiaHandler
        // The controller is built from the host's remote manager, its audio manager and this
        // layout's media controller, then registered on the handler. For that reason onDestroyView
        // must unregister it.
        rhaAudioController = RHAAudioController(activityCallback?.remoteGaiaManager, activityCallback?.audioManager, view.findViewById<ConstraintLayout>(R.id.rhaMediaController), remoteGaiaHandler)
        rhaAudioController?.let { remoteGaiaHandler?.addListener(it) }

        // Only a CommonHomeScreenActivity host supplies a presenter; any other host, or a null
        // productName, leaves the name empty.
        val presenter = (activity as? CommonHomeScreenActivity)?.getPresenter()
        view.findViewById<TextView>(R.id.device_name).run {
            text = presenter?.productName.orEmpty()
            setTextColor(requireContext().colour(R.color.very_dark_grey))
        }
        // The gauge shows the last cached level at once, and onResume then asks for a fresh
        // reading.
        updateBatteryLevel(DeviceData.primaryBatteryLevel)

        view.findViewById<ImageView>(R.id.help_icon_button).setOnClickListener {
            activityCallback?.startActivityEnterFromRight(ConnectedHelpActivity::class.java)
        }
    }

    override fun onResume() {
        super.onResume()
        // A null host counts as not ready, so battery levels are requested only once GATT is
        // ready.
        if (activityCallback?.isGattReady.orFalse()) {
            activityCallback?.requestBatteryLevels()
        }

        requireView().findViewById<View>(R.id.help_icon_notification)?.run {
            // The badge shows when either the app or the device firmware needs an update; when no
            // device type is known, only the app check counts.
            val showUpdate = DownloadHelper.shouldUpdateAppVersion() ||
                DeviceData.deviceType?.shouldShowFirmwareUpdate().orFalse()
            if (showUpdate) show() else visibility = View.GONE
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            activityCallback = context as HomeScreenFragmentInterface
        } catch (e: ClassCastException) {
            Tracking.logException(message = e.localizedMessage ?: "", throwable = e)
            // commitAllowingStateLoss keeps the removal from throwing if the host has already
            // saved its state.
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    override fun onDetach() {
        super.onDetach()
        activityCallback = null
    }

    override fun onDestroyView() {
        // This runs before super.onDestroyView, so requireView still returns the layout whose
        // media controller is being detached.
        rhaAudioController?.let {
            it.removeMediaController(requireView().findViewById<ConstraintLayout>(R.id.rhaMediaController))
            remoteGaiaHandler?.removeListener(it)
        }
        super.onDestroyView()
    }

    /**
     * Both packet hooks return false for every packet, and this tab acts on none of them.
     */
    override fun onReceiveGAIAPacket(data: ByteArray): Boolean = false

    override fun onRemoveRHAPPacket(data: ByteArray): Boolean = false

    /**
     * Shows the connection state: a dropped link returns to scanning, otherwise the name is updated.
     */
    fun refreshConnectionState(state: Int, notify: Boolean, deviceName: String) {
        // The guard is needed because the cast and the view lookup below require an attached host.
        // On STATE_DISCONNECTED the host returns to scanning, and the name is still written
        // afterwards if the view exists.
        if (isAdded && !isDetached) {
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                (activityCallback as TransitionBaseActivity).returnToScanning()
            }
            view?.findViewById<TextView>(R.id.device_name)?.text = deviceName
        }
    }

    /** Shows the headphones' battery level (percent) on the single gauge. */
    fun updateBatteryLevel(level: Int) {
        // Nothing happens while no view exists, such as before onCreateView or after
        // onDestroyView. The call to invalidate makes the gauge redraw with the new percentage.
        view?.findViewById<MainBatteryView>(R.id.battery_headphones)?.run {
            setPercentage(level, true)
            invalidate()
        }
    }

    fun updateMediaControl(isPaused: Boolean) {
        // This does nothing until onViewCreated has built the controller.
        rhaAudioController?.setPlayPauseButton(isPaused)
    }
}
