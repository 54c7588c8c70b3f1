/*
 * Specialises the earbud home screen for the Maxwell device by installing Maxwell home, ANC, EQ
 * and settings fragments, then forwarding device callbacks to them. Each forward uses a safe cast,
 * so a callback does nothing when a fragment of another type is installed. Device state goes
 * through the shared DeviceData object: the callbacks write it and the fragments and bud-position
 * update read it. Once GATT is ready, the activity requests ANC modes, environment level and
 * preset from the device.
 */
package com.taltetix.rhaconnect.activities.devices.maxwell

import android.os.Bundle

import com.taltetix.rhaconnect.activities.devices.bell.tours.firstrun.FirstRunFeatureTourActivity
import com.taltetix.rhaconnect.activities.devices.earbud.EarbudHomeScreenActivity
import com.taltetix.rhaconnect.activities.settings.SettingsWearDetectionActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.devices.RhaDeviceType
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.orFalse

class MaxwellHomeScreenActivity : EarbudHomeScreenActivity() {
    companion object {
        val TAG = MaxwellHomeScreenActivity::class.java.simpleName!!
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        homeScreenFragment = MaxwellHomeScreenFragment.newInstance()
        ancFragment = MaxwellANCFragment.newInstance()
        eqFragment = MaxwellEQFragment.newInstance()
        settingsFragment = MaxwellSettingsFragment.newInstance()
        // Fills the battery display from levels DeviceData already holds, so the home fragment
        // shows values before any new battery callback.
        updateBatteryLevels(DeviceData.primaryBatteryLevel, DeviceData.secondaryBatteryLevel)
    }

    override fun onResume() {
        super.onResume()

        // Set on every resume, before the first-run check that keys on it, so DeviceData always
        // names Maxwell while this screen is in front.
        DeviceData.deviceType = RhaDeviceType.DEVICE_MAXWELL
        // With a default of false, the tour starts on every resume until the first-run flag is
        // stored as true.
        if (!SharedPref.instance().getFirstRun(false)) {
            startActivityEnterFromRight(FirstRunFeatureTourActivity::class.java)
        }
        // The name is null when the intent has no extras or no "device_name" entry.
        rhaDeviceName = this.intent?.extras?.getString("device_name", null)
    }

    override fun onGattReady() {
        super.onGattReady()

        getAllANCModes()
        getEnvironmentLevel()
        getPreset()
    }

    override fun toggleEqButton(data: ByteArray) {
        (eqFragment as? MaxwellEQFragment)?.toggleButton(data)
    }

    override fun updateBatteryLevels(left: Int, right: Int) {
        if (homeScreenFragment?.isAdded.orFalse()) {
            (homeScreenFragment as? MaxwellHomeScreenFragment)?.takeIf { it.isAdded }?.updateBatteryLevels(left, right)
        }
    }

    override fun onMasterSlaveStatus(left: Int, right: Int) {
        DeviceData.run {
            isLeftBudMaster = left == 1
            isRightBudMaster = right == 1
            // A 1 marks that side as master, and a 0 on either side counts as the slave bud being
            // connected. For example, left=1, right=0 gives left master with slave connected, and
            // 1,1 gives no slave.
            isSlaveBudConnected = left == 0 || right == 0
        }

        (homeScreenFragment as? MaxwellHomeScreenFragment)?.updateHomescreenBudStatus(false)
        updateBudPosition(DeviceData)
    }

    override fun onAutoPauseStatus(status: Int) {
        DeviceData.isAutoPauseEnabled = SettingsWearDetectionActivity.isAutoPauseOn(status)
    }

    override fun onAutoPlayStatus(status: Int) {
        DeviceData.isAutoPlayEnabled = SettingsWearDetectionActivity.isAutoPlayOn(status)
    }

    override fun onAutoTimerStatus(status: Int) {
        // Stores the raw status value; the settings fragment turns it into row text through
        // autoTimerText.
        DeviceData.currentAutoTimerSetting = status

        (settingsFragment as? MaxwellSettingsFragment)?.updateAutoTimer()
    }

    override fun refreshHomeScreenConnectionState(
            state: Int,
            notify: Boolean,
            deviceName: String
    ) {
        (homeScreenFragment as? MaxwellHomeScreenFragment)?.refreshConnectionState(
                state, notify, deviceName
        )
    }
}
