/*
 * Builds a settings screen whose rows are added at runtime through the addPair and addScrollEnd
 * helpers, each appending a view made by SettingsHelper to the options list, and also serves as
 * the RHAP send and auto-timer listener for those rows. Sending and row clicks go through
 * activityCallback, set in onAttach from the host context and cleared in onDetach, and every add
 * call uses requireView, so rows can only be added once the view exists. Activity rows store their
 * target class in activityMap keyed by string resource, and a click looks the class up and hands
 * it to the host. Auto-timer replies are written to DeviceData, which getAutoTimerText maps to a
 * label.
 */
package com.taltetix.rhaconnect.activities.devices.common

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.AutoTimerManager
import com.taltetix.rhaconnect.rhap.handlers.RhapSendInterface
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.SettingsHelper
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.orTrue
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

import java.util.HashMap

/**
 * A fragment dedicated to displaying app settings
 */
open class CommonSettingsFragment : GaiaFragment(), RhapSendInterface, AutoTimerManager.RhapManagerListener {

    /**
     * Host that receives activity-row clicks and supplies the presenter used for sending; while it
     * is null, clicks do nothing and sendRHAPPacket returns false.
     */
    var activityCallback: SettingsFragmentInterface? = null
        protected set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {

            // The safe cast leaves activityCallback null, rather than throwing, when the host
            // context does not implement SettingsFragmentInterface.
            activityCallback = context as? SettingsFragmentInterface?
        } catch (e : ClassCastException) {
            Tracking.logException(message = e.localizedMessage.orEmpty(), throwable = e)
            RhaError.handleError("UX.Setttings screen failed to display", RhaError.ErrorType.HARD, 0)

            // The fragment removes itself from the screen, and commitAllowingStateLoss lets that
            // removal go through even after the host has saved its state.
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_main, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.apply {
            // Set screen name.
            firebaseAnalytics()?.setCurrentScreen(this, Tracking.getScreenName("SETTINGS"), Tracking.getScreenName("SETTINGS"))
        }

        // Animate in the fragment
        val fragmentView =
            requireView().findViewById<ConstraintLayout>(R.id.settings_main_layout)
        animateInFragment(fragmentView)

        requireView().findViewById<RHAToolbar>(R.id.settings_fragment_toolbar).setHidden(
            back = true,
            cross = true
        )
        requireView().findViewById<RHAToolbar>(R.id.settings_fragment_toolbar).setText(
            title = resources.getString(R.string.settings_main_title)
        )
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment stops holding the detached host; from here on, sends return
        // false and row clicks are ignored.
        activityCallback = null
    }

    /**
     * Adds a row that opens an activity through the host; the optional display text, subtext and
     * update-available flag pass straight to SettingsHelper.
     */
    fun addPairActivity(
        stringResId: Int,
        displayString: String? = null,
        displaySubtextString: String? = null,
        showUpdateAvailable: Boolean? = null,
        activity: Class<out AppCompatActivity>
    ) {
        val newView = SettingsHelper.addPairActivity(layoutInflater, stringResId, displayString, displaySubtextString, showUpdateAvailable)
        requireView().findViewById<LinearLayout>(R.id.settings_main_layout_options).addView(newView)

        // The listener looks the class up in activityMap when clicked, not when the row is built,
        // so it sees the entry stored below.
        newView.setOnClickListener {
            activityMap[stringResId]?.let {
                activityCallback?.onActivityClick(it)
            }
        }

        // A repeated stringResId overwrites the earlier entry, so every row added with that ID
        // then opens the most recent class.
        activityMap[stringResId] = activity
    }


    fun addPairDummy(
        stringResId: Int,
        displayString: String? = null,
        displaySubtextString: String? = null
    ) {
        val newView = SettingsHelper.addPairDummy(layoutInflater, stringResId, displayString, displaySubtextString)
        requireView().findViewById<LinearLayout>(R.id.settings_main_layout_options).addView(newView)
    }

    fun addPairSwitch(
        stringResId: Int,
        displayTextString: String? = null,
        displaySubtextString: String? = null,
        defaultValue: Boolean,
        callback: (Boolean) -> Unit
    ) {
        val newView = SettingsHelper.addPairSwitch(layoutInflater, stringResId, displayTextString, displaySubtextString, defaultValue, callback)
        requireView().findViewById<LinearLayout>(R.id.settings_main_layout_options).addView(newView)
    }

    fun addPairClick(
        stringResId: Int,
        callback: () -> Unit
    ) {
        val newView = SettingsHelper.addCustomClick(layoutInflater, stringResId, callback = callback)
        requireView().findViewById<LinearLayout>(R.id.settings_main_layout_options).addView(newView)
    }

    fun addScrollEnd() {
        val newView = SettingsHelper.addScrollEnd()
        requireView().findViewById<LinearLayout>(R.id.settings_main_layout_options).addView(newView)
    }

    /**
     * Maps each activity row's string resource ID to the activity class opened on click, holding
     * one class per ID.
     */
    private val activityMap = HashMap<Int, Class<out AppCompatActivity>>()

    open fun updateVoicePromptLanguage() {
        // Overwritten
    }

    open fun updatePauseWithAmbient() {
        // Overwritten
    }

    open fun updateAutoTimer() {

    }

    override fun onGetAutoTimerState(autoTimerState: Int) {
        // Stored in DeviceData so that getAutoTimerText can read the device's reported value
        // later.
        DeviceData.currentAutoTimerSetting = autoTimerState
    }

    override fun onSetAutoTimerState() {}

    override fun onSetLastAutoTimerState() {}

    override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface): Boolean {
        // Forwards to the host's presenter and returns false when either the host or its presenter
        // is missing.
        return activityCallback?.getPresenter()?.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface) ?: false
    }

    override fun onReceiveGAIAPacket(data: ByteArray): Boolean {
        // Overwritten
        return false
    }

    override fun onRhapPacketTimeout(data: ByteArray) {
        if (activity?.isFinishing.orTrue()) { return } // Ignore scenarios where the activity is finishing.
        activityCallback?.getPresenter()?.apply {
            // This check only chooses which message is logged, depending on whether the presenter
            // has a handler for the packet; both branches go on to the same hard error.
            if ((getRhapHandlerInterface(data) == null).orFalse()) {
                Tracking.logException(message = "onRhapPacketTimeout Failed to get rhapInterface for packet ${ByteArrayUtils.byteArrayToHexString(data)}")
            } else {
                Tracking.logException(message = "onRhapPacketTimeout disconnecting as packet has timed out ${ByteArrayUtils.byteArrayToHexString(data)}")
            }
        } ?: run {
            Tracking.logException(message = "activityCallback getPresenter() is null")
        }
        // Reached on every timeout while the activity is not finishing, even when no presenter
        // exists.
        RhaError.handleError("Ble.timeout", RhaError.ErrorType.HARD, 0)
    }

    override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
        return false
    }

    protected fun getAutoTimerText(): String {
        // Maps the stored code to a label: 1 gives the 10-minute string, 2 the 30-minute one, 4
        // the 60-minute one, and 0, 3 or any other value an empty string.
        return when (DeviceData.currentAutoTimerSetting) {
            0 -> ""
            1 -> {
                return getString(R.string.auto_timer_10_mins)
            }
            2 -> {
                return getString(R.string.auto_timer_30_mins)
            }
            4 -> {
                return getString(R.string.auto_timer_60_mins)
            }
            else -> ""
        }
    }

}
