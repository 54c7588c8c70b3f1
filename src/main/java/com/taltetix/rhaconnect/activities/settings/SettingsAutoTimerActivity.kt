/*
 * Shows the three standby-timer choices as radio buttons and keeps them in step with the timer
 * state the connected device reports. Once the service connects, an AutoTimerHandler is created
 * with this activity as both its packet sender and its listener, and it asks the device for the
 * current state. A tap records the current state as the fallback and sends the new value. The
 * device's replies come back through onGetAutoTimerState, onSetAutoTimerState or
 * onSetLastAutoTimerState, which move the selection or restore the fallback. Outgoing packets and
 * service messages are handed to the presenter.
 */
package com.taltetix.rhaconnect.activities.settings

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.ServiceActivity
import com.taltetix.rhaconnect.activities.contracts.SettingsAutoTimerContract
import com.taltetix.rhaconnect.activities.presenters.SettingsAutoTimerPresenter
import com.taltetix.rhaconnect.controls.RHARadioGroup
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.AutoTimerManager
import com.taltetix.rhaconnect.rhap.handlers.AutoTimerHandler
import com.taltetix.rhaconnect.rhap.handlers.RhapSendInterface
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.orFalse
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import timber.log.Timber

class SettingsAutoTimerActivity : ServiceActivity<SettingsAutoTimerContract.View, SettingsAutoTimerPresenter>(),
    SettingsAutoTimerContract.View, RhapSendInterface, AutoTimerManager.RhapManagerListener {

    /**
     * Stays null until onServiceConnected, so taps made before then send nothing because of the ?.
     * calls.
     */
    private var handler: AutoTimerHandler? = null

    /**
     * Holds -1 until a valid state in the 1 through 4 range has been received from the device.
     */
    private var autoTimerState = -1
    /**
     * Holds the value onSetLastAutoTimerState restores; -1 means there is nothing to restore.
     */
    private var oldAutoTimerState = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setActivityView(R.layout.activity_settings_auto_timer)

        val rhaToolbar = findViewById<RHAToolbar>(R.id.base_toolbar)
        rhaToolbar.setHidden(cross = true)
        val title = resources.getString(R.string.settings_main_standby_mode)
        setToolbarTitle(title)

        // The result of the last added button decides whether the screen could be built
        findViewById<RHARadioGroup?>(R.id.auto_timer_radio_group)?.run {
            addRHARadioButton(
                layoutInflater = LayoutInflater.from(this@SettingsAutoTimerActivity),
                layoutResId = R.layout.settings_component_radio_button,
                stringResId = R.string.auto_timer_10_minutes,
                presetId = AUTO_TIMER_STATE_ON_1
            ) { touchTimer1(it) }

            addRHARadioButton(
                layoutInflater = LayoutInflater.from(this@SettingsAutoTimerActivity),
                layoutResId = R.layout.settings_component_radio_button,
                stringResId = R.string.auto_timer_30_minutes,
                presetId = AUTO_TIMER_STATE_ON_2
            ) { touchTimer2(it) }

            addRHARadioButton(
                layoutInflater = LayoutInflater.from(this@SettingsAutoTimerActivity),
                layoutResId = R.layout.settings_component_radio_button,
                stringResId = R.string.auto_timer_1_hour,
                presetId = AUTO_TIMER_STATE_ON_3
            ) { touchTimer3(it) }
        } ?: run {
            // If the radio group is missing, the error is reported as a hard error and the
            // activity is finished.
            Tracking.logException(message = "onCreate auto_timer_radio_group is null")
            RhaError.handleError("App.Failed to display Auto Timer screen", RhaError.ErrorType.HARD, 0)
            finish()
        }

        // Preselects the cached setting so the screen shows a choice before the device has
        // replied.
        findViewById<RHARadioGroup>(R.id.auto_timer_radio_group).setRadioButtonByPreset(DeviceData.currentAutoTimerSetting)
    }

    override fun onResume() {
        super.onResume()
        val firebaseAnalytics = firebaseAnalytics()
        firebaseAnalytics?.setCurrentScreen(
            this,
            Tracking.getScreenName("SETTINGS_STANDBY_MODE"), Tracking.getScreenName(
                "SETTINGS_STANDBY_MODE"
            )
        )
    }

    override fun onBackPressed() {
        exit()
    }

    override fun handleMessageFromService(msg: Message) {
        presenter.handleMessageFromService(msg)
    }

    override fun onServiceConnected() {
        Timber.d("onServiceConnected")
        // Passing this activity as both interfaces means the handler's packets go out through
        // sendRHAPPacket, and its results come back to the state callbacks below.
        handler = AutoTimerHandler(
            callback = this,
            listener = this
        )

        // Make initial call to get current state
        handler?.getAutoTimer()
    }

    /**
     * Acts only when the current state differs from the fallback. A value whose low byte is 128
     * (for example 0x180 & 0xff = 0x80) is only logged. A value from 1 through 4 becomes the
     * fallback and is selected. Anything else raises a hard error and clears the selection.
     */
    override fun onSetAutoTimerState() {
        Timber.d("onSetTimerOption %s", autoTimerState)
        if (autoTimerState != oldAutoTimerState) {
            when {
                (autoTimerState and 0xff) == AUTO_TIMER_STATE_AUTO_OFF -> Tracking.logException(TAG, "onSetAutoTimerState, State is auto off")
                autoTimerState in AUTO_TIMER_STATE_ON_1..AUTO_TIMER_STATE_ON_3 -> {
                    oldAutoTimerState = autoTimerState
                    findViewById<RHARadioGroup>(R.id.auto_timer_radio_group).setRadioButtonByPreset(autoTimerState)
                }
                else -> {
                    Tracking.logException(TAG, "onSettimerOption timerOption out of range $autoTimerState")
                    RhaError.handleError("App.Data out of range ", RhaError.ErrorType.HARD, 0)
                    findViewById<RHARadioGroup>(R.id.auto_timer_radio_group).clearGroup()
                }
            }
        }
    }

    /**
     * The reported value is always cached in DeviceData, even when out of range. For example, 2 is
     * stored and selected. 200 is not 128 and is not in the 1 through 4 range, so it raises a hard
     * error and leaves autoTimerState unchanged.
     */
    override fun onGetAutoTimerState(autoTimerState: Int) {
        DeviceData.currentAutoTimerSetting = autoTimerState
        Timber.d("onGettimerOption %s", autoTimerState)
        if (autoTimerState != this.autoTimerState) {
            when {
                (autoTimerState and 0xff) == AUTO_TIMER_STATE_AUTO_OFF -> Tracking.logException(
                    TAG,
                    "onGetAutoTimerState, State is auto off"
                )
                autoTimerState in AUTO_TIMER_STATE_ON_1..AUTO_TIMER_STATE_ON_3 -> {
                    this.autoTimerState = autoTimerState
                    findViewById<RHARadioGroup>(R.id.auto_timer_radio_group).setRadioButtonByPreset(autoTimerState)
                }
                else -> {
                    Tracking.logException(TAG, "onGettimerOption timerOption out of range $autoTimerState")
                    RhaError.handleError("App.Data out of range ", RhaError.ErrorType.HARD, 0)
                }
            }
        }
    }

    /**
     * Puts the selection back to the fallback value. The -1 guard skips this when no earlier state
     * was ever recorded.
     */
    override fun onSetLastAutoTimerState() {
        if (oldAutoTimerState != -1) {
            autoTimerState = oldAutoTimerState
            findViewById<RHARadioGroup>(R.id.auto_timer_radio_group).setRadioButtonByPreset(autoTimerState)
        }
    }

    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean = presenter.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)

    /**
     * Does nothing while the activity is finishing. Otherwise it logs the timed-out packet in hex
     * and raises a hard error.
     */
    override fun onRhapPacketTimeout(data: ByteArray) {
        if (isFinishing) return
        if ((presenter.getRhapHandlerInterface(data) == null).orFalse()) {
            Tracking.logException(message = "onRhapPacketTimeout Failed to get rhapInterface for packet ${ByteArrayUtils.byteArrayToHexString(data)}")
        }
        Tracking.logException(message = "onRhapPacketTimeout disconnecting as packet has timed out ${ByteArrayUtils.byteArrayToHexString(data)}")
        RhaError.handleError("App.Packet Timeout " + ByteArrayUtils.byteArrayToHexString(data), RhaError.ErrorType.HARD, 0)
    }

    /**
     * Saves the current state as the fallback before sending. DeviceData is updated at once,
     * before the device confirms, and is updated even if no handler exists yet.
     */
    private fun touchTimer1(id: Int) {
        oldAutoTimerState = autoTimerState
        autoTimerState = AUTO_TIMER_STATE_ON_1
        DeviceData.currentAutoTimerSetting = AUTO_TIMER_STATE_ON_1
        Tracking.trackUserSelection(
            "STANDBY_SELECTION",
            AUTO_TIMER_STATE_ON_1.toString()
        )
        handler?.setAutoTimer(AUTO_TIMER_STATE_ON_1)
    }

    private fun touchTimer2(id: Int) {
        oldAutoTimerState = autoTimerState
        autoTimerState = AUTO_TIMER_STATE_ON_2
        DeviceData.currentAutoTimerSetting = AUTO_TIMER_STATE_ON_2
        Tracking.trackUserSelection(
            "STANDBY_SELECTION",
            AUTO_TIMER_STATE_ON_2.toString()
        )
        handler?.setAutoTimer(AUTO_TIMER_STATE_ON_2)
    }

    private fun touchTimer3(id: Int) {
        oldAutoTimerState = autoTimerState
        autoTimerState = AUTO_TIMER_STATE_ON_3
        DeviceData.currentAutoTimerSetting = AUTO_TIMER_STATE_ON_3
        Tracking.trackUserSelection(
            "STANDBY_SELECTION",
            AUTO_TIMER_STATE_ON_3.toString()
        )
        handler?.setAutoTimer(AUTO_TIMER_STATE_ON_3)
    }

    /**
     * Only a one-byte payload moves the selection. The byte is signed, so 0x80 becomes -128 here,
     * not 128.
     */
    override fun toggleAutoTimerButton(payload: ByteArray) {
        if (payload.size == 1) {
            findViewById<RHARadioGroup>(R.id.auto_timer_radio_group).setRadioButtonByPreset(payload[0].toInt())
        }
    }

    companion object {
        /**
         * These are the presets given to the radio buttons and the values sent to the device. They
         * run 1, 2 and 4, not 1, 2 and 3.
         */
        const val AUTO_TIMER_STATE_ON_1 = 1
        const val AUTO_TIMER_STATE_ON_2 = 2
        const val AUTO_TIMER_STATE_ON_3 = 4
        /**
         * Compared only against the low byte of a reported state.
         */
        const val AUTO_TIMER_STATE_AUTO_OFF = 128

        val TAG: String = SettingsAutoTimerActivity::class.java.simpleName
    }

    /**
     * Returns a new presenter each time it is called.
     */
    override fun createPresenter(): SettingsAutoTimerPresenter {
        return SettingsAutoTimerPresenter()
    }
}
