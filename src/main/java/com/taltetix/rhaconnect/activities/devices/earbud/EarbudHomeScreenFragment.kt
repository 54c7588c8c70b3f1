/*
 * Abstract fragment for the earbud home screen, which shows left and right battery gauges, the
 * device name, a media controller and a help icon. The host activity is bound as
 * HomeScreenFragmentInterface in onAttach and cleared in onDetach. onViewCreated connects an
 * RHAAudioController to the host's remote handler and fills in the cached battery levels from
 * DeviceData. The battery and bud-status updates pick which side to change from the master/slave
 * flags shared in DeviceData. onDestroyView unregisters the controller, and subclasses supply the
 * help action.
 */
package com.taltetix.rhaconnect.activities.devices.earbud

import android.bluetooth.BluetoothProfile
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.TransitionBaseActivity
import com.taltetix.rhaconnect.activities.devices.common.CommonHomeScreenActivity
import com.taltetix.rhaconnect.activities.devices.common.GaiaFragment
import com.taltetix.rhaconnect.activities.devices.common.HomeScreenFragmentInterface
import com.taltetix.rhaconnect.activities.presenters.CommonHomescreenPresenter
import com.taltetix.rhaconnect.controls.MainBatteryView
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.handlers.RemoteRhapHandler
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.RHAAudioController
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.taltetix.rhaconnect.utils.colour
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.show
import com.taltetix.rhaconnect.utils.then

abstract class EarbudHomeScreenFragment : GaiaFragment() {

    companion object {
        private val TAG: String = EarbudHomeScreenFragment::class.java.simpleName
    }

    /**
     * Set only while attached, so every call through it is null-safe and does nothing before
     * onAttach or after onDetach.
     */
    protected var activityCallback: HomeScreenFragmentInterface? = null

    /**
     * Last levels passed to updateBatteryLevels, kept so the layout listeners can apply them once
     * the gauges have a size; null until the first call.
     */
    private var leftBatteryLevel: Int? = null
    private var rightBatteryLevel: Int? = null
    private var remoteGaiaHandler: RemoteRhapHandler? = null
    private var rhaAudioController: RHAAudioController? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_home_earbud, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Animate in the main layout in the appropriate style
        animateInFragment(requireView().findViewById(R.id.homescreen_bell_main_layout))

        // Label the left and right battery views
        requireView().findViewById<MainBatteryView>(R.id.batteryLeft).setName(this.resources.getString(R.string.bud_left).uppercase())
        requireView().findViewById<MainBatteryView>(R.id.batteryRight).setName(this.resources.getString(R.string.bud_right).uppercase())

        this.remoteGaiaHandler = this.activityCallback?.remoteGaiaHandler
        // The controller drives the media layout through the host's remote manager and audio
        // manager, and is registered below as a listener on the same handler that onDestroyView
        // unregisters it from.
        rhaAudioController = RHAAudioController(this.activityCallback?.remoteGaiaManager, this.activityCallback?.audioManager, this.requireView().findViewById<ConstraintLayout>(R.id.rhaMediaController), this.remoteGaiaHandler)
        if (this.rhaAudioController != null) {
            this.remoteGaiaHandler?.addListener(this.rhaAudioController!!)
        }

        // Set the initial device name if it exists
        val presenter = (this.activity as? CommonHomeScreenActivity)?.getPresenter() as CommonHomescreenPresenter?
        setDeviceName(presenter?.productName ?: "", R.color.very_dark_grey)

        // Seeding from DeviceData here also fills leftBatteryLevel and rightBatteryLevel before
        // the layout checks below read them.
        updateBatteryLevels(DeviceData.primaryBatteryLevel, DeviceData.secondaryBatteryLevel)

        // Hook in the help button clicker
        this.requireView().findViewById<ImageView>(R.id.help_icon_button).setOnClickListener {
            onHelpClicked()
        }

        // Update the battery levels once the battery views have been laid out
        val left: MainBatteryView? = this.requireView().findViewById(R.id.batteryLeft)
        if (left != null) {
            // If the gauge is already laid out with no layout pending, the level is drawn now;
            // otherwise a one-shot listener draws it after the first layout pass.
            if (ViewCompat.isLaidOut(left) && !left.isLayoutRequested) {
                leftBatteryLevel?.let { updateBattery(this.requireView().findViewById(R.id.batteryLeft), it) }
            } else {
                left.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        // Removing itself first keeps the listener from redrawing on every later
                        // layout change.
                        v.removeOnLayoutChangeListener(this)
                        leftBatteryLevel?.let { updateBattery(this@EarbudHomeScreenFragment.requireView().findViewById(R.id.batteryLeft), it) }
                    }
                })
            }
        }

        val right: MainBatteryView? = this.requireView().findViewById(R.id.batteryRight)
        if (right != null) {
            if (ViewCompat.isLaidOut(right) && !right.isLayoutRequested) {
                rightBatteryLevel?.let { updateBattery(this.requireView().findViewById(R.id.batteryRight), it) }
            } else {
                right.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        v.removeOnLayoutChangeListener(this)
                        rightBatteryLevel?.let { updateBattery(this@EarbudHomeScreenFragment.requireView().findViewById(R.id.batteryRight), it) }
                    }
                })
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Battery and master/slave queries are only sent once GATT is ready; a null callback
        // counts as not ready.
        if (this.activityCallback?.isGattReady.orFalse()) {
            this.activityCallback?.requestBatteryLevels()
            this.activityCallback?.requestMasterSlaveStatus()
        }

        requireView().findViewById<View>(R.id.help_icon_notification)?.run {
            // The help badge shows when either an app update or a firmware update is due; a null
            // deviceType counts as no firmware update.
            val showUpdate = DownloadHelper.shouldUpdateAppVersion() ||
                DeviceData.deviceType?.shouldShowFirmwareUpdate().orFalse()

            if (showUpdate) show() else visibility = View.GONE
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A host that does not implement the interface throws here; the failure is logged and
            // the fragment removes itself, committing with state loss allowed so removal still
            // works after the host has saved its state.
            this.activityCallback = context as HomeScreenFragmentInterface
        } catch (e: ClassCastException) {
            Tracking.logException(message = e.localizedMessage ?: "", throwable = e.cause)
            this.activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    override fun onDetach() {
        super.onDetach()

        this.activityCallback = null
    }

    /**
     * Returns false for every GAIA packet; this fragment does no packet parsing of its own.
     */
    override fun onReceiveGAIAPacket(data: ByteArray): Boolean = false

    override fun onRemoveRHAPPacket(data: ByteArray): Boolean = false

    /**
     * Override the baseclass method here
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // Undoes the setup in onViewCreated: the controller is detached from the media layout and
        // stops receiving events from the remote handler.
        rhaAudioController?.let {
            it.removeMediaController(this.requireView().findViewById<ConstraintLayout>(R.id.rhaMediaController))
            remoteGaiaHandler?.removeListener(it)
        }
    }

    /**
     * Sets the link status for this fragment
     *
     * @param state: The new state of the link
     */
    fun refreshConnectionState(state: Int, notify: Boolean, deviceName: String) {
        // Calls arriving while the fragment is not added are ignored, because requireView and the
        // host activity may be unavailable then.
        if (this.isAdded && !this.isDetached) {
            // On disconnect the host is cast to TransitionBaseActivity to return to scanning; the
            // name is still updated afterwards.
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                (this.activityCallback as TransitionBaseActivity).returnToScanning()
            }

            setDeviceName(deviceName, R.color.very_dark_grey)
        }
    }

    /**
     * Sets the device name text and its colour
     */
    private fun setDeviceName(welcomeTitle: String, @ColorRes textColourRes: Int) {
        requireView().findViewById<TextView>(R.id.device_name).text = welcomeTitle
        // The colour is resolved only while an activity is present, so without one the text
        // changes but keeps its old colour.
        this.activity?.let {
            val textColour = it.colour(textColourRes)
            requireView().findViewById<TextView>(R.id.device_name).setTextColor(textColour)
        }
    }

    /**
     * Updates the battery levels for the left/right side
     * @param left: The new battery level for left side
     * @param right: The new battery level for the right side
     */
    fun updateBatteryLevels(left: Int, right: Int) {
        // The levels are stored before the side checks, so a side skipped now can still be drawn
        // later by the layout listeners.
        this.leftBatteryLevel = left
        this.rightBatteryLevel = right

        with(DeviceData) {
            // The left gauge is redrawn only when the left bud is reachable. For example, with the
            // right bud as master and no slave connected, only the right gauge changes and the
            // left keeps its previous reading.
            if (isLeftBudMaster || (isRightBudMaster && isSlaveBudConnected)) {
                updateBattery(this@EarbudHomeScreenFragment.requireView().findViewById(R.id.batteryLeft), this@EarbudHomeScreenFragment.leftBatteryLevel)
            }

            if (isRightBudMaster || (isLeftBudMaster && isSlaveBudConnected)) {
                updateBattery(this@EarbudHomeScreenFragment.requireView().findViewById(R.id.batteryRight), this@EarbudHomeScreenFragment.rightBatteryLevel)
            }
        }
    }

    /**
     * Setter for media control
     */
    fun updateMediaControl(isPaused: Boolean) {
        rhaAudioController?.setPlayPauseButton(isPaused)
    }

    /**
     * Updates the the battery view with the supplied percentage
     * @param batteryView: The view to render the battery to
     * @param percentage: the battery percentage
     */
    private fun updateBattery(batteryView: MainBatteryView?, percentage: Int?) {
        // A null view is skipped entirely; a null percentage is logged, and the view is still
        // invalidated with its old value.
        batteryView?.run {
            // If percentage is not null update the batteryview as necessary
            percentage?.let {
                setPercentage(it)
            } ?: Tracking.logException(message = "updateBattery, percentage is null")

            invalidate()
        }
    }

    fun updateHomescreenBudStatus(shouldAnimate: Boolean = true){
        with (DeviceData) {
            // A bud counts as disabled when it is the slave and not connected: the left bud is
            // disabled when the right bud is master and the slave link is down, and the right bud
            // mirrors this.
            handleBudStatus(this@EarbudHomeScreenFragment.requireView().findViewById(R.id.batteryLeft), this@EarbudHomeScreenFragment.requireView().findViewById<ImageView>(R.id.earbud_render_left), (isRightBudMaster && !isSlaveBudConnected), shouldAnimate)
            handleBudStatus(this@EarbudHomeScreenFragment.requireView().findViewById(R.id.batteryRight), this@EarbudHomeScreenFragment.requireView().findViewById<ImageView>(R.id.earbud_render_right), (isLeftBudMaster && !isSlaveBudConnected), shouldAnimate)
        }
    }

    private fun handleBudStatus(batteryView: MainBatteryView?, earbudImage: ImageView?, isBudDisabled: Boolean, shouldAnimate: Boolean) {
        with (batteryView) {
            // The animated path fades the earbud and the gauge to 0.35 alpha, and fades the level
            // fill to 0, when the bud is disabled; each fades back to 1 when it is enabled.
            if (shouldAnimate) {
                // Fade the earbud image to reflect the bud state
                Utils.handleViewForegroundFade(isBudDisabled, 1f, 0.35f, earbudImage)

                if (isBudDisabled) {
                    val color = this@EarbudHomeScreenFragment.context?.getColor(R.color.black)
                    // Tinting the battery outline black with SRC_IN replaces its drawn colour for
                    // the disabled look.
                    batteryView?.findViewById<AppCompatImageView>(R.id.custom_battery_image)?.run {
                            color?.let {
                                setColorFilter(it, PorterDuff.Mode.SRC_IN)
                            }
                        }
                }

                Utils.handleViewForegroundFade(isBudDisabled, 1f, 0.35f, batteryView)
                Utils.handleViewForegroundFade(isBudDisabled, 1f, 0f, batteryView?.findViewById<AppCompatImageView>(R.id.custom_battery_level_image))
            } else {
                earbudImage?.run {
                    // then gives 0.35f when the flag is true and null otherwise, so the elvis
                    // turns that into 1f: disabled gives 0.35, enabled gives 1.
                    alpha = isBudDisabled.then(0.35f) ?: 1f
                }
            }

            // This block runs whether or not animation was requested, so the final gauge alpha is
            // always set directly, even after a fade starts.
            this?.run {
                alpha = isBudDisabled.then(0.35f) ?: 1f

                if(isBudDisabled){
                    // A disabled bud has its percentage cleared; an enabled one asks the host for
                    // fresh levels, but only if the host is a CommonHomeScreenActivity.
                    setPercentage()
                } else {
                    (this@EarbudHomeScreenFragment.activity as? CommonHomeScreenActivity)?.requestBatteryLevels()
                }

                // The level fill is hidden by alpha rather than visibility, so the layout does not
                // change when a bud is disabled.
                findViewById<AppCompatImageView>(R.id.custom_battery_level_image).alpha = isBudDisabled.then(0f) ?: 1f
            }
        }
    }

    fun onRemoteControlNotSupported() {
        // Forwards to the controller; nothing happens if the view has not been created yet.
        rhaAudioController?.onRemoteControlNotSupported()
    }

    /**
     * Handles the help button being pressed, needs to be overridden in device specific fragments
     */
    protected abstract fun onHelpClicked()
}
