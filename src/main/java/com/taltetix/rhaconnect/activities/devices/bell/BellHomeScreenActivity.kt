/*
 * Runs the home screen for the Bell device on top of the shared earbud activity, which delivers
 * device callbacks to the overrides here. onCreate first lets the base class set up, then puts
 * Bell fragments in the base fields, sets the device type and requests the product manifest. Most
 * callbacks write the decoded status into the shared DeviceData object. They then pass it to the
 * matching Bell fragment only if that fragment is the expected Bell type and is currently added.
 * The other callbacks only update DeviceData or only update a fragment.
 */
package com.taltetix.rhaconnect.activities.devices.bell

import android.os.Bundle
import com.taltetix.rhaconnect.activities.devices.bell.tours.firstrun.FirstRunFeatureTourActivity
import com.taltetix.rhaconnect.activities.devices.earbud.EarbudHomeScreenActivity
import com.taltetix.rhaconnect.activities.settings.SettingsWearDetectionActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.devices.RhaDeviceType
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.orTrue
import com.taltetix.rhaconnect.utils.then

class BellHomeScreenActivity: EarbudHomeScreenActivity() {
    companion object {
        val TAG: String = BellHomeScreenActivity::class.java.simpleName
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These assignments come after super.onCreate, so they replace any fragments the base
        // class set up in those fields.
        homeScreenFragment = BellHomeScreenFragment.newInstance()
        ancFragment = BellANCFragment.newInstance()
        eqFragment = BellEQFragment.newInstance()
        settingsFragment = BellSettingsFragment.newInstance()

        updateBatteryLevels(DeviceData.primaryBatteryLevel,  DeviceData.secondaryBatteryLevel)
        DeviceData.deviceType = RhaDeviceType.DEVICE_BELL
        DownloadHelper.getProductManifestJson()
    }

    override fun onResume() {
        super.onResume()
        // Until the first-run flag is set, every resume opens the tour and returns early, so the
        // firmware check and the device-name update wait for a later resume.
        if (!SharedPref.instance().getFirstRun(false)) {
            startActivityEnterFromRight(FirstRunFeatureTourActivity::class.java)
            return
        }
        handleFirmWareUpdateOnHomescreenLaunch()
        rhaDeviceName = intent?.extras?.getString("device_name", null)
    }

    override fun onGattReady() {
        super.onGattReady()
        // If the activity is already finishing, the device is not queried.
        if (isFinishing) {
            return
        }

        // These three calls only send requests; the results come back through the status
        // callbacks, such as toggleEqButton.
        getAllANCModes()
        getEnvironmentLevel()
        getPreset()

    }
    override fun toggleEqButton(data: ByteArray) {
        // The local value hides the field. If the field holds a fragment that is not a
        // BellEQFragment, the safe cast gives null and nothing happens.
        val eqFragment = (eqFragment as? BellEQFragment)

        if (eqFragment?.isAdded.orFalse()) {
            eqFragment?.toggleButton(data)
        }
    }

    override fun updateBatteryLevels(left: Int, right: Int) {
        val fragment = (homeScreenFragment as? BellHomeScreenFragment)
        if (homeScreenFragment?.isAdded.orFalse()) {
            fragment?.updateBatteryLevels(left, right)
        }
    }

    override fun onMasterSlaveStatus(left: Int, right: Int) {
        // Only a value of 1 marks a bud as master, and a 0 on either side sets slaveBudConnected.
        // For example, left=1, right=0 gives leftBudMaster true, rightBudMaster false and
        // slaveBudConnected true.
        DeviceData.isLeftBudMaster = left == 1
        DeviceData.isRightBudMaster = right == 1
        DeviceData.isSlaveBudConnected = left==0 || right==0
        if (homeScreenFragment?.isAdded.orFalse()) (homeScreenFragment as? BellHomeScreenFragment)?.updateHomescreenBudStatus(false)
        updateBudPosition(DeviceData)
    }

    override fun updateMediaControls(isPaused: Boolean) {
        (homeScreenFragment as? BellHomeScreenFragment)?.updateMediaControl(isPaused)
    }

    override fun onAutoPauseStatus(status: Int) {
        DeviceData.isAutoPauseEnabled = SettingsWearDetectionActivity.isAutoPauseOn(status)
    }

    override fun onAutoPlayStatus(status: Int) {
        DeviceData.isAutoPlayEnabled = SettingsWearDetectionActivity.isAutoPlayOn(status)
    }

    override fun onAutoTimerStatus(status: Int) {
        // The setting is stored even when the settings fragment is not added; updateAutoTimer
        // takes no argument.
        DeviceData.currentAutoTimerSetting = status
        val fragment = (settingsFragment as? BellSettingsFragment)

        if (settingsFragment?.isAdded.orFalse()) {
            fragment?.updateAutoTimer()
        }
    }

    override fun onVoicePromptLanguage(languageIndex: Int) {
        super.onVoicePromptLanguage(languageIndex)
        val fragment = (settingsFragment as? BellSettingsFragment)

        if (settingsFragment?.isAdded.orFalse()) {
            fragment?.updateVoicePromptLanguage()
        }
    }

    override fun refreshHomeScreenConnectionState(state: Int, notify: Boolean, deviceName: String) {
        val fragment = (homeScreenFragment as? BellHomeScreenFragment)
        // The connection state is shown only when the home fragment is added and the service's
        // isUpgrading value, after orTrue, is false.
        if (homeScreenFragment?.isAdded.orFalse() && presenter.service?.isUpgrading.orTrue().not()) {
            fragment?.refreshConnectionState(state, notify, deviceName)
        }
    }

    override fun sendPauseWithAmbient(onOff: Boolean) {
        DeviceData.isPauseWithAmbientEnabled = onOff
        customizationRhapHandler?.sendPauseWithAmbient(onOff)

        // `then` gives 2 when onOff is true; otherwise the elvis gives 0x01. So on writes 2 and
        // off writes 1.
        val pauseValue = onOff.then(2.toByte()) ?: 0x01.toByte()
        // The same value goes into custom slots 2 and 3 after the command is sent through the
        // handler.
        DeviceData.setCustomValue(2, pauseValue)
        DeviceData.setCustomValue(3, pauseValue)
    }
}
