/*
 * Settings screen that lets the user choose one of three mutually exclusive enhancement modes
 * (gaming, cinema or off) and keeps its radio group in step with the device. onCreate builds the
 * buttons and selects one from the states cached in DeviceData. Once the service connects, an
 * EnhancementsHandler queries both states, and its get/set callbacks or incoming payloads update
 * DeviceData and reselect through presetButton. Clicks change DeviceData first, then send set
 * commands through the handler. Outgoing packets go through the presenter, and a packet timeout
 * raises a hard error.
 */
package com.taltetix.rhaconnect.activities.settings

import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.ServiceActivity
import com.taltetix.rhaconnect.activities.contracts.SettingsEnhancementContract
import com.taltetix.rhaconnect.activities.presenters.SettingsEnhancementPresenter
import com.taltetix.rhaconnect.controls.RHARadioGroup
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.EnhancementsManager
import com.taltetix.rhaconnect.rhap.handlers.EnhancementsHandler
import com.taltetix.rhaconnect.rhap.handlers.RhapSendInterface
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.Tracking
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

import timber.log.Timber

/**
 * Settings screen for choosing between the gaming, cinema and off enhancement modes.
 */
class SettingsEnhancementsActivity : ServiceActivity<SettingsEnhancementContract.View, SettingsEnhancementPresenter>(), SettingsEnhancementContract.View, RhapSendInterface, EnhancementsManager.RhapManagerListener {

    override fun createPresenter(): SettingsEnhancementPresenter {
        return SettingsEnhancementPresenter()
    }

    /**
     * Stays null until onServiceConnected, so a click before then only changes the cached
     * DeviceData states and sends nothing to the device.
     */
    private var handler:EnhancementsHandler? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enhancements)
        val radioGroup: RHARadioGroup? = findViewById(R.id.settings_enhancements_radio_group)
        // The same string resource is passed as both arguments, and presetButton returns one of
        // these ids, which lets setRadioButtonByPreset match a button.
        radioGroup?.addRHARadioButton(LayoutInflater.from(this), R.layout.settings_component_radio_button, R.string.enhancements_gaming, R.string.enhancements_gaming, ::gamingClick)
        radioGroup?.addRHARadioButton(LayoutInflater.from(this), R.layout.settings_component_radio_button, R.string.enhancements_cinema, R.string.enhancements_cinema, ::cinemaClick)
        val offButton: View? = radioGroup?.addRHARadioButton(LayoutInflater.from(this), R.layout.settings_component_radio_button, R.string.enhancements_off, R.string.enhancements_off, ::offClick)
        // Only the last add is checked: because of the safe call, a null result means the radio
        // group view was not found.
        if (offButton == null) {
            Tracking.logException(message = "onCreate enhancements_radio_group is null")
            RhaError.handleError("App.Failed to display Enhancements screen", RhaError.ErrorType.HARD, 0);
            finish()
        }
        // This selection uses the cached states; the device's own values arrive later, after the
        // service connects.
        val preset = presetButton
        findViewById<RHARadioGroup>(R.id.settings_enhancements_radio_group).setRadioButtonByPreset(preset)
        findViewById<ImageView>(R.id.settings_enhancements_back).setOnClickListener { v -> exit() }
    }

    override fun onBackPressed() {
        exit()
    }

    override fun toggleGamingButton(payload:ByteArray) {
        // The state is read from the second byte, so empty or one-byte payloads are ignored. For
        // example, the payload [x, 1] sets gaming to 1 and reselects the buttons.
        if(payload.size > 1) {
            DeviceData.gamingState = payload[1].toInt()
            val presetButton = presetButton
            findViewById<RHARadioGroup>(R.id.settings_enhancements_radio_group).setRadioButtonByPreset(presetButton)
        }
    }

    override fun toggleCinemaButton(payload:ByteArray){
        if(payload.size > 1) {
            DeviceData.cinemaState = payload[1].toInt()
            val presetButton = presetButton
            findViewById<RHARadioGroup>(R.id.settings_enhancements_radio_group).setRadioButtonByPreset(presetButton)
        }
    }
    /**
     * Handles messages from the service
     */
    override fun handleMessageFromService(msg: Message) {
        presenter.handleMessageFromService(msg)
    }

    override fun onServiceConnected(){
        Timber.d("onServiceConnected")
        handler = EnhancementsHandler(this, this)
        // The replies come back through onGetCinemaState and onGetGamingState, which update
        // DeviceData and the selection.
        handler!!.getCinemaState()
        handler!!.getGamingState()
    }

    /**
     * The click handler has already updated DeviceData, so this only redraws the selection from
     * the cache.
     */
    override fun onSetCinemaState() {
        val presetButton = presetButton
        findViewById<RHARadioGroup>(R.id.settings_enhancements_radio_group).setRadioButtonByPreset(presetButton)
    }

    override fun onGetCinemaState(state: Int) {
        // Clearing gaming keeps the modes exclusive; otherwise presetButton, which checks gaming
        // first, would keep showing gaming. For example, cached gaming 1 and a reply of cinema 1
        // give gaming 0 and cinema 1, so cinema is selected.
        if (state == 1)
        {
            DeviceData.gamingState = 0
        }
        DeviceData.cinemaState = state
        val presetButton = presetButton
        findViewById<RHARadioGroup>(R.id.settings_enhancements_radio_group).setRadioButtonByPreset(presetButton)
    }

    override fun onSetGamingState() {
        val presetButton = presetButton
        findViewById<RHARadioGroup>(R.id.settings_enhancements_radio_group).setRadioButtonByPreset(presetButton)
    }

    override fun onGetGamingState(state: Int) {
        // Mirrors onGetCinemaState: a gaming reply of 1 clears cinema before the new gaming state
        // is stored.
        if (state == 1)
        {
            DeviceData.cinemaState = 0
        }
        DeviceData.gamingState = state
        val presetButton = presetButton
        findViewById<RHARadioGroup>(R.id.settings_enhancements_radio_group).setRadioButtonByPreset(presetButton)
    }

    override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface:RhapHandlerInterface): Boolean {
        // orFalse turns a null result from the presenter into false.
        return presenter.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface).orFalse()
    }

    //--------------------
    // RhapManagerListener
    //--------------------
    override fun onRhapPacketTimeout(data: ByteArray) {
        // Skips error handling while the screen is closing.
        if (isFinishing) {
            return;
        }
        // A missing handler interface is logged on its own, but the timeout is logged and raised
        // as a hard error in every case.
        if ((presenter.getRhapHandlerInterface(data) == null).orFalse()) {
            Tracking.logException(message = "onRhapPacketTimeout Failed to get rhapInterface for packet " + ByteArrayUtils.byteArrayToHexString(data));
        }
        Tracking.logException(message = "onRhapPacketTimeout disconnecting as packet has timed out " + ByteArrayUtils.byteArrayToHexString(data));
        RhaError.handleError("App.Packet Timeout " + ByteArrayUtils.byteArrayToHexString(data), RhaError.ErrorType.HARD, 0);
    }

    private fun cinemaClick(id: Int) {
        // The cache is updated before the commands are sent, so the local state changes at once.
        // The cinema command is always sent before the gaming command.
        DeviceData.cinemaState = 1
        DeviceData.gamingState = 0
        if (handler != null){handler!!.setCinemaState(1)}
        if (handler != null){handler!!.setGamingState(0)}
    }

    private fun gamingClick(id: Int) {
        DeviceData.cinemaState = 0
        DeviceData.gamingState = 1
        if (handler != null){handler!!.setCinemaState(0)}
        if (handler != null){handler!!.setGamingState(1)}
    }

    private fun offClick(id: Int) {
        DeviceData.cinemaState = 0
        DeviceData.gamingState = 0
        if (handler != null){handler!!.setCinemaState(0)}
        if (handler != null){handler!!.setGamingState(0)}
    }

    /**
     * Gaming has priority over cinema, and off is the fallback. If both states are 1, gaming is
     * selected, and if neither is 1, off is selected.
     */
    private val presetButton: Int
        get() = if (DeviceData.gamingState == 1)
            R.string.enhancements_gaming
        else if (DeviceData.cinemaState == 1)
            R.string.enhancements_cinema
        else
            R.string.enhancements_off
}
