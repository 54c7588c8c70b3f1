/*
 * Shows the auto-pause and auto-play wear detection settings as two switch rows and keeps them in
 * step with the connected device. When the service connects, a WearDetectionHandler is created
 * with this activity and the current state is queried. The reply arrives in
 * onGetWearDetectionState, which stores both flags in DeviceData and then updates the switches. A
 * row click flips its DeviceData flag, records the choice and sends one combined payload built
 * from both flags. Outgoing packets and service messages are passed to the presenter, and a packet
 * timeout raises a hard error.
 */
package com.taltetix.rhaconnect.activities.settings

import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.ServiceActivity
import com.taltetix.rhaconnect.activities.contracts.SettingsWearDetectionContract
import com.taltetix.rhaconnect.activities.presenters.SettingsWearDetectionPresenter
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.WearDetectionManager
import com.taltetix.rhaconnect.rhap.handlers.RhapSendInterface
import com.taltetix.rhaconnect.rhap.handlers.WearDetectionHandler
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.show
import com.taltetix.rhaconnect.utils.then
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

import timber.log.Timber

class SettingsWearDetectionActivity : ServiceActivity<SettingsWearDetectionContract.View, SettingsWearDetectionPresenter>(),
        SettingsWearDetectionContract.View,
        RhapSendInterface,
        WearDetectionManager.RhapManagerListener {
    /**
     * Stays null until onServiceConnected, so a click before then still changes DeviceData and the
     * switch, but the ?. call sends nothing to the device.
     */
    private var wearDetectionHandler: WearDetectionHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityView(R.layout.activity_settings_wear_detection)

        this.findViewById<RHAToolbar>(R.id.base_toolbar)
                .setHidden(cross = true)

        val toolbarTitle = resources.getString(R.string.settings_main_wear_detection)

        setToolbarTitle(toolbarTitle)

        // Set up the Auto-Pause View
        val autoPause = findViewById<View>(R.id.settings_auto_pause_switch)

        // Both rows reuse the same child ids, so inside apply the implicit receiver is the row
        // View and every findViewById here searches only that row.
        autoPause.apply {
            findViewById<TextView>(R.id.settings_text).apply {
                show()
                text = autoPause.resources.getString(R.string.auto_pause_title)
            }
            findViewById<TextView>(R.id.settings_subtext).apply {
                show()
                text = getAutoPauseSubtext()
            }

            // The whole row is the click target. The new flag is the opposite of the switch's
            // current state, so a checked switch gives false, OFF_SELECTED, and an unchecked
            // switch.
            setOnClickListener {
                // Keep the off state as the inverse of the current state of the switch.
                DeviceData.isAutoPauseEnabled = !findViewById<SwitchCompat>(R.id.settings_switch).isChecked
                // When then does not return the label, the elvis falls back to "OFF_SELECTED".
                val selection = DeviceData.isAutoPauseEnabled.then("ON_SELECTED")
                        ?: "OFF_SELECTED"
                Tracking.trackUserSelection("AUTO_PAUSE_SELECTION", selection)
                findViewById<SwitchCompat>(R.id.settings_switch).apply {
                    isChecked = DeviceData.isAutoPauseEnabled
                }

                // Sends both flags together, so this also resends the current auto-play value. For
                // example, pause on with play off gives payload 1.
                wearDetectionHandler?.setWearDetection(wearDetectionPayload)
            }
        }

        // Set up the Auto-Play View
        val autoPlay = findViewById<View>(R.id.settings_auto_play_switch)

        autoPlay.apply {
            findViewById<TextView>(R.id.settings_text).apply {
                show()
                text = autoPlay.resources.getString(R.string.auto_play_title)
            }
            findViewById<TextView>(R.id.settings_subtext).apply {
                show()
                text = getAutoPlaySubtext()
            }

            setOnClickListener {
                // Keep the off state as the inverse of the current state of the switch.
                DeviceData.isAutoPlayEnabled = !findViewById<SwitchCompat>(R.id.settings_switch).isChecked
                val selection = DeviceData.isAutoPlayEnabled.then("ON_SELECTED")
                        ?: "OFF_SELECTED"
                Tracking.trackUserSelection("AUTO_PLAY_SELECTION", selection)
                findViewById<SwitchCompat>(R.id.settings_switch).apply {
                    isChecked = DeviceData.isAutoPlayEnabled
                }

                // Sends the combined payload here too, so the auto-pause value is resent
                // unchanged. For example, pause off with play on gives 2.
                wearDetectionHandler?.setWearDetection(wearDetectionPayload)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The same tracked name is passed as both the screen name and the class override.
        firebaseAnalytics()?.setCurrentScreen(
                this,
                Tracking.getScreenName("SETTINGS_WEAR_DETECTION"),
                Tracking.getScreenName("SETTINGS_WEAR_DETECTION"))
    }

    override fun handleMessageFromService(msg: Message) {
        // All service messages are left to the presenter to handle.
        presenter.handleMessageFromService(msg)
    }

    override fun onServiceConnected() {
        Timber.d("onServiceConnected")
        // The activity is passed twice, once for each of the two interfaces it implements.
        wearDetectionHandler = WearDetectionHandler(this, this)
        //query on connect
        wearDetectionHandler?.getWearDetection()
    }

    /**
     * Decodes the device state with the companion helpers. For example, state 2 gives auto-pause
     * off and auto-play on, and any value outside 0 to 3 turns both off.
     */
    override fun onGetWearDetectionState(state: Int) {
        // Store the reported state in the DeviceData object
        DeviceData.isAutoPauseEnabled = isAutoPauseOn(state)
        DeviceData.isAutoPlayEnabled = isAutoPlayOn(state)

        // If activity is finishing, don't proceed to update the state
        if (isFinishing) return
        // The switch is reached through its row container because both rows use the same
        // settings_switch id.
        findViewById<View>(R.id.settings_auto_pause_switch)
                .findViewById<SwitchCompat>(R.id.settings_switch)
                .apply {
                    isChecked = DeviceData.isAutoPauseEnabled
                }

        findViewById<View>(R.id.settings_auto_play_switch)
                .findViewById<SwitchCompat>(R.id.settings_switch)
                .apply {
                    isChecked = DeviceData.isAutoPlayEnabled
                }
    }

    override fun onSetWearDetectionState() {
        // Nothing to do once the state has been set
    }

    /**
     * Packet sending is handed to the presenter along with the handler that awaits the reply.
     */
    override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface): Boolean = presenter.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    override fun onRhapPacketTimeout(data: ByteArray) {
        // If activity is finishing, don't proceed to show an error or crash
        if (isFinishing) return

        // The extra log is written only when the presenter can't match the packet to a handler.
        // The timeout log and the HARD error below run in every case that reaches here.
        if (presenter.getRhapHandlerInterface(data) == null) Tracking.logException(message = "onRhapPacketTimeout Failed to get rhapInterface for packet ${ByteArrayUtils.byteArrayToHexString(data)}")
        Tracking.logException(message = "onRhapPacketTimeout disconnecting as packet has timed out ${ByteArrayUtils.byteArrayToHexString(data)}")
        RhaError.handleError(
                "App.Packet timeout ${ByteArrayUtils.byteArrayToHexString(data)}",
                RhaError.ErrorType.HARD,
                0)
    }

    companion object {
        /**
         * Recomputed from DeviceData on every read, with auto-pause as bit 0 and auto-play as bit
         * 1. For example, pause on with play on gives 3, and both off gives 0.
         */
        val wearDetectionPayload: Int
            get() = when {
                DeviceData.isAutoPauseEnabled && DeviceData.isAutoPlayEnabled -> 3
                !DeviceData.isAutoPauseEnabled && DeviceData.isAutoPlayEnabled -> 2
                DeviceData.isAutoPauseEnabled && !DeviceData.isAutoPlayEnabled -> 1
                else -> 0
            }
        /**
         * Matches values 1 and 3, the values with bit 0 set, which mirrors the encoding in
         * wearDetectionPayload.
         */
        fun isAutoPauseOn(payload: Int) : Boolean {
            return payload == 3 || payload == 1
        }
        /**
         * Matches values 2 and 3, the values with bit 1 set.
         */
        fun isAutoPlayOn(payload: Int) : Boolean {
            return payload == 3 || payload == 2
        }
    }

    // MARK: Text Generators

    private fun getAutoPauseSubtext(): String {
        // Picks the earbud string when the device type reports an earbud, and the headphone string
        // otherwise.
        return resources.getString((DeviceData.deviceType?.isDeviceEarbud().orFalse().then(R.string.auto_pause_earbud_text)
                ?: R.string.auto_pause_headphone_text))
    }

    private fun getAutoPlaySubtext(): String {
        // Uses the same earbud-or-headphone choice for the auto-play text.
        return resources.getString((DeviceData.deviceType?.isDeviceEarbud().orFalse().then(R.string.auto_play_earbud_text)
                ?: R.string.auto_play_headphone_text))
    }

    /**
     * Returns a new presenter each time it is called.
     */
    override fun createPresenter(): SettingsWearDetectionPresenter {
        return SettingsWearDetectionPresenter()
    }
}
