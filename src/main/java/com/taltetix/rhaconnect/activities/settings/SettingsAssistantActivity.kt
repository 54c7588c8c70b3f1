/*
 * Shows a settings screen where the user picks which voice assistant the connected headphones use,
 * and keeps that choice in step with the device. The activity is built from a layout, and it fills
 * a custom radio group whose buttons call the private setters when selected. Once the service
 * connects, an AssistantHandler is created with this activity passed as both arguments, so
 * outgoing packets go through sendRHAPPacket to the presenter and replies arrive in
 * onGetSmartAssistantState. The chosen state is stored in DeviceData, which both the setters and
 * the reply handler compare against to skip redundant work.
 */
package com.taltetix.rhaconnect.activities.settings

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.ServiceActivity
import com.taltetix.rhaconnect.activities.contracts.SettingsAssistantContract
import com.taltetix.rhaconnect.activities.presenters.SettingsAssistantPresenter
import com.taltetix.rhaconnect.controls.RHARadioGroup
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.AssistantManager
import com.taltetix.rhaconnect.rhap.handlers.AssistantHandler
import com.taltetix.rhaconnect.rhap.handlers.RhapSendInterface
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.GestureHandler
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.appContext
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.orFalse
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

import timber.log.Timber

class SettingsAssistantActivity :
    ServiceActivity<SettingsAssistantContract.View, SettingsAssistantPresenter>(),
    SettingsAssistantContract.View, GestureHandler.IGestureHandlerCallback,
    AssistantManager.RhapManagerListener, RhapSendInterface {

    /**
     * Stays null until onServiceConnected runs, so any setter used before then updates DeviceData
     * and the UI but sends no packet.
     */
    private var handler: AssistantHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityView(R.layout.activity_settings_assistant)
        // Buttons must exist before the preset lookup on the next lines can select one.
        addSupportedAssistants()

        val assistantRadioGroup: RHARadioGroup = findViewById(R.id.settings_assistant_radio_group)
        // Selects the button whose preset equals the stored state constant; the companion values
        // double as these presets.
        assistantRadioGroup.setRadioButtonByPreset(DeviceData.currentAssistantSetting)

        // enable gesture input
        val layout: ConstraintLayout = findViewById(R.id.settingsAssistantScreen)
        // Constructed only for its side effect of hooking the layout; the swipe callbacks below
        // receive the gestures.
        GestureHandler(layout, this)

        // set the base toolbar's title and settings availability
        val toolbar: RHAToolbar = findViewById(R.id.base_toolbar)
        toolbar.setHidden(false, false, true)

        val title = resources.getString(R.string.settings_main_assistant)
        setToolbarTitle(title)
    }

    override fun onResume() {
        super.onResume()

        // Track screen
        firebaseAnalytics()?.let {
            it.setCurrentScreen(this, Tracking.getScreenName("SETTINGS_ASSISTANT"), Tracking.getScreenName("SETTINGS_ASSISTANT"))
        }

        // Refreshes the subtext of the second child, which is the default-assistant button added
        // second in addSupportedAssistants, because the system default may have changed while the
        // screen was in the background. Any lookup or cast failure is logged and the old caption
        // stays.
        try {
            val assistantRadioGroup = findViewById<RHARadioGroup>(R.id.settings_assistant_radio_group) as? LinearLayout
            val defaultAssistantButton: TextView? = assistantRadioGroup?.getChildAt(1)?.findViewById(R.id.radio_button_caption)
            defaultAssistantButton?.text = getDefaultAssistant()
        } catch (e: Exception) {
            Tracking.logException(message = "SettingsAssistantActivity, error updating default assistant")
        }
    }

    override fun handleMessageFromService(msg: Message) {
        // The presenter owns service message handling; the activity only forwards.
        presenter.handleMessageFromService(msg)
    }

    // Requests the current smart assistant state once the service is connected
    override fun onServiceConnected() {
        Timber.d("onServiceConnected")
        handler = AssistantHandler(this, this)
        // Asks the device for its current state; the answer comes back through
        // onGetSmartAssistantState.
        handler?.getSmartAssistant()
    }

    // overriding IGestureHandlerCallback
    override fun swipeLeft(): Boolean {
        Timber.d("swipeLeft detected")
        return false
    }

    // overriding IGestureHandlerCallback
    override fun swipeRight(): Boolean {
        Timber.d("swipeRight detected")
        // Returns true to mark the gesture as consumed; the other directions return false and do
        // nothing else.
        exit()
        return true
    }

    // overriding IGestureHandlerCallback
    override fun swipeUp(): Boolean {
        Timber.d("swipeUp detected")
        return false
    }

    // overriding IGestureHandlerCallback
    override fun swipeDown(): Boolean {
        Timber.d("swipeDown detected")
        return false
    }

    override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface): Boolean {
        // Sending is delegated to the presenter, which holds the service connection.
        return presenter.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    // implementation of RhapManagerListener
    override fun onGetSmartAssistantState(smartAssistantState: Int) {
        // Updates the radio group and records the reported state in DeviceData. For a non-default state,
        // nothing changes if the stored setting already matches. For example, if the device
        // reports 1 while 1 is stored, this returns early. ASSISTANT_STATE_OFF always reselects
        // the default button. Unknown values fall through with no effect.
        when (smartAssistantState) {
            ASSISTANT_STATE_GOOGLE -> {
                if (DeviceData.currentAssistantSetting == ASSISTANT_STATE_GOOGLE) {
                    return
                }

                val assistantRadioGroup: RHARadioGroup = findViewById(R.id.settings_assistant_radio_group)
                assistantRadioGroup.clearGroup()
                assistantRadioGroup.setRadioButtonByStringId(R.string.settings_assistant_google_assistant)
                DeviceData.currentAssistantSetting = ASSISTANT_STATE_GOOGLE
            }
            ASSISTANT_STATE_ALEXA -> {
                if (DeviceData.currentAssistantSetting == ASSISTANT_STATE_ALEXA) {
                    return
                }

                val assistantRadioGroup: RHARadioGroup = findViewById(R.id.settings_assistant_radio_group)
                assistantRadioGroup.clearGroup()
                assistantRadioGroup.setRadioButtonByStringId(R.string.settings_assistant_alexa)
                DeviceData.currentAssistantSetting = ASSISTANT_STATE_ALEXA
            }
            ASSISTANT_STATE_BAIDU -> {
                if (DeviceData.currentAssistantSetting == ASSISTANT_STATE_BAIDU) {
                    return
                }

                val assistantRadioGroup: RHARadioGroup = findViewById(R.id.settings_assistant_radio_group)
                assistantRadioGroup.clearGroup()
                assistantRadioGroup.setRadioButtonByStringId(R.string.settings_assistant_baidu)
                DeviceData.currentAssistantSetting = ASSISTANT_STATE_BAIDU
            }
            ASSISTANT_STATE_OFF -> {
                // fall back to defaults
                val assistantRadioGroup: RHARadioGroup = findViewById(R.id.settings_assistant_radio_group)
                assistantRadioGroup.clearGroup()
                assistantRadioGroup.setRadioButtonByStringId(R.string.settings_assistant_default_assistant)
                DeviceData.currentAssistantSetting = ASSISTANT_STATE_OFF
            }
        }
    }

    override fun onSetSmartAssistantState() {
    }

    override fun onRhapPacketTimeout(data: ByteArray) {
        // Ignore timeouts while the activity is finishing
        if (isFinishing) {
            return
        }
        // Logs an extra entry when the presenter cannot match the timed-out packet to a handler;
        // the hard error below is raised either way.
        if ((presenter.getRhapHandlerInterface(data) == null).orFalse()) {
            Tracking.logException(message = "onRhapPacketTimeout Failed to get rhapInterface for packet " + ByteArrayUtils.byteArrayToHexString(data))
        }
        Tracking.logException(message = "onRhapPacketTimeout disconnecting as packet has timed out " + ByteArrayUtils.byteArrayToHexString(data))

        // Reports a HARD error for every timeout that reaches this point, including the packet
        // bytes as hex.
        RhaError.handleError("App.Packet timeout " + ByteArrayUtils.byteArrayToHexString(data), RhaError.ErrorType.HARD, 0)
    }

    /**
     * Setter order is: skip if already selected, record analytics, persist, send to the device,
     * then refresh the radio group.
     */
    private fun setAssistantGoogle(caption: Int) {
        if (DeviceData.currentAssistantSetting == ASSISTANT_STATE_GOOGLE) {
            return
        }

        Tracking.trackUserSelection("ASSISTANT_SELECTION", "ASSISTANT_GOOGLE_SELECTED")
        DeviceData.currentAssistantSetting = ASSISTANT_STATE_GOOGLE

        // send packet
        handler?.setSmartAssistant(ASSISTANT_STATE_GOOGLE)
        onGetSmartAssistantState(ASSISTANT_STATE_GOOGLE)
    }

    private fun setAssistantAlexa(caption: Int) {
        // When the companion app is missing, the stored state drops to OFF, the selection is
        // cleared and the store page opens; no packet is sent. If appContext() is null, the
        // package manager is null, and isPackageInstalled then reports true.
        if (!isPackageInstalled("com.amazon.dee.app", appContext()?.packageManager)) {
            DeviceData.currentAssistantSetting = ASSISTANT_STATE_OFF
            // reset the assistant mode back to 0 since Alexa was not installed
            val assistantRadioGroup: RHARadioGroup = findViewById(R.id.settings_assistant_radio_group)
            val radioButton = assistantRadioGroup.getRadioButtonByPos(1)
            radioButton?.isChecked = false
            assistantRadioGroup.clearGroup()
            openPlayStore("market://details?id=com.amazon.dee.app")
            return
        }
        if (DeviceData.currentAssistantSetting == ASSISTANT_STATE_ALEXA) {
            return
        }

        DeviceData.currentAssistantSetting = ASSISTANT_STATE_ALEXA

        // send packet
        handler?.setSmartAssistant(ASSISTANT_STATE_ALEXA)
        onGetSmartAssistantState(ASSISTANT_STATE_ALEXA)
    }

    private fun setAssistantBaidu(caption: Int) {
        // Follows the same pattern as setAssistantAlexa, but for button position 2.
        if (!isPackageInstalled("com.baidu.searchbox", appContext()?.packageManager)) {
            DeviceData.currentAssistantSetting = ASSISTANT_STATE_OFF
            // reset the assistant mode back to 0 since Baidu was not installed
            val assistantRadioGroup: RHARadioGroup = findViewById(R.id.settings_assistant_radio_group)
            val radioButton = assistantRadioGroup.getRadioButtonByPos(2)
            radioButton?.isChecked = false
            assistantRadioGroup.clearGroup()
            openPlayStore("market://details?id=com.baidu.searchbox")
            return
        }
        if (DeviceData.currentAssistantSetting == ASSISTANT_STATE_BAIDU) {
            return
        }

        DeviceData.currentAssistantSetting = ASSISTANT_STATE_BAIDU

        // send packet
        handler?.setSmartAssistant(ASSISTANT_STATE_BAIDU)
        onGetSmartAssistantState(ASSISTANT_STATE_BAIDU)
    }

    /**
     * Has no already-selected check, so choosing the default always resends ASSISTANT_STATE_OFF to
     * the device.
     */
    private fun setAssistantOff(caption: Int) {
        Tracking.trackUserSelection("ASSISTANT_SELECTION", "ASSISTANT_DEFAULT_SELECTED")
        DeviceData.currentAssistantSetting = ASSISTANT_STATE_OFF

        // send packet
        handler?.setSmartAssistant(ASSISTANT_STATE_OFF)
        onGetSmartAssistantState(ASSISTANT_STATE_OFF)
    }

    // create the radio buttons for the assistant
    private fun addSupportedAssistants() {
        val assistantRadioGroup: RHARadioGroup = findViewById(R.id.settings_assistant_radio_group)

        // add google assistant
        assistantRadioGroup.addRHARadioButton(layoutInflater, R.layout.settings_component_radio_button, R.string.settings_assistant_google_assistant,
            ASSISTANT_STATE_GOOGLE, ::setAssistantGoogle
        )

        // The subtext shows the current system default assistant's label, which onResume refreshes
        // later.
        assistantRadioGroup.addRHARadioButtonWithSubtext(
            layoutInflater, R.layout.settings_component_radio_button_with_description,
            R.string.settings_assistant_default_assistant,
            ASSISTANT_STATE_OFF,
            getDefaultAssistant(),
            ::setAssistantOff
        )
    }

    private fun getDefaultAssistant(): String {
        // The secure setting holds a flattened component name. For example, "com.example.app/.Svc"
        // unflattens to package "com.example.app", whose application label is returned.
        val assistant = Settings.Secure.getString(appContext()?.contentResolver, "assistant")
        if (assistant != null) {
            try {
                val pm = this.packageManager
                val application = pm.getApplicationInfo(ComponentName.unflattenFromString(assistant)?.packageName.orEmpty(), 0)
                // A missing setting, an unparsable value or an unknown package all end at the
                // fallback string below.
                return packageManager.getApplicationLabel(application).toString()
            } catch (e: Exception) {
                Tracking.logException(message = "SettingsAssistantActivity, unable to retrieve application label using appInfo")
            }
        }

        return getString(R.string.settings_assistant_no_assistant)
    }

    override fun createPresenter(): SettingsAssistantPresenter {
        return SettingsAssistantPresenter()
    }

    private fun isPackageInstalled(packageName: String, packageManager: PackageManager?): Boolean {
        return try {
            // getPackageInfo throws when the package is not installed, which the catch turns into
            // false.
            packageManager?.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            Timber.w(e.localizedMessage ?: "")
            false
        }
    }

    private fun openPlayStore(url: String) {
        // Opens the market URI with ACTION_VIEW so whichever app handles it shows the listing.
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    /**
     * These values are sent to the device through setSmartAssistant, compared against states the
     * device reports, and used as radio button presets.
     */
    companion object {
        const val ASSISTANT_STATE_OFF = 0
        const val ASSISTANT_STATE_GOOGLE = 1
        const val ASSISTANT_STATE_ALEXA = 2
        const val ASSISTANT_STATE_BAIDU = 3
    }
}
