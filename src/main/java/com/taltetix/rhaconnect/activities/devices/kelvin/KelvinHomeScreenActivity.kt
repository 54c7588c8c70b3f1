/*
 * Drives the home screen for one headphone model: on creation it records the device type in
 * DeviceData and requests the product manifest, then hosts five reusable fragments switched from a
 * bottom navigation bar. Commands from fragments are passed to RHAP handlers: the equalizer and
 * ANC handlers come from the base class, and the share and custom EQ handlers are built here once
 * the service connects. Results coming back from the device are either stored in DeviceData or
 * passed to a fragment, and only when that fragment is attached. Handlers stay null until the
 * service connects, so most calls here fall back to false or 0 instead of sending anything.
 */
package com.taltetix.rhaconnect.activities.devices.kelvin

import android.media.AudioManager
import android.os.Bundle

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.CommonHomeScreenActivity
import com.taltetix.rhaconnect.activities.settings.SettingsWearDetectionActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.devices.RhaDeviceType
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.handlers.ANCRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.CustomEQHandler
import com.taltetix.rhaconnect.rhap.handlers.EqualizerRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.ShareRhapHandler
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.orZero
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

import timber.log.Timber

class KelvinHomeScreenActivity :
    CommonHomeScreenActivity(),
    EqualizerRhapHandler.EqualizerGaiaInterface,
    ANCRhapHandler.ANCGaiaInterface,
    ShareRhapHandler.ShareGaiaInterface,
    KelvinCustomEQFragment.getCustonEQHandlerInterface {
    /**
     * Each fragment is built once with the activity and reused on every tab switch, so
     * selectFragment can compare by identity to skip showing the tab that is already shown.
     */
    private val homeScreenFragment = KelvinHomeScreenFragment.newInstance()
    private val ancFragment = KelvinANCFragment.newInstance()
    private val eqFragment = KelvinEQFragment.newInstance()
    private val settingsFragment = KelvinSettingsFragment.newInstance()
    private val shareFragment = KelvinShareFragment.newInstance()
    /**
     * Stays null until onServiceConnected, so share commands sent before then return false.
     */
    private var shareGaiaHandler: ShareRhapHandler? = null
    private var customEQHandler: CustomEQHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceData.deviceType = RhaDeviceType.DEVICE_KELVIN
        DownloadHelper.getProductManifestJson()
    }

    /**
     * Home is always allowed, and the other tabs only while the presenter reports a connection. A
     * refused tap (null) leaves the current view on screen and keeps selectedFragment. For
     * example, if Home is showing and the user taps ANC while disconnected, nothing is displayed;
     * a later tap on Home then skips displayFragment because homeScreenFragment is still
     * selected.
     */
    override fun selectFragment(viewId: Int) {
        val fragment = when (viewId) {
            R.id.nav_button_home -> homeScreenFragment
            R.id.nav_button_env -> if (presenter.isDeviceConnected) eqFragment else null
            R.id.nav_button_anc -> if (presenter.isDeviceConnected) ancFragment else null
            R.id.nav_button_settings -> if (presenter.isDeviceConnected) settingsFragment else null
            R.id.nav_button_share -> if (presenter.isDeviceConnected) shareFragment else null
            else -> null
        }
        fragment?.let {
            if (fragment != selectedFragment) displayFragment(it)
            selectedFragment = it
        }
    }

    /**
     * Marks the custom EQ fragment as current without displaying it, so updateMediaControls
     * reaches it and the next selectFragment compares against it.
     */
    override fun setCustomEQFragment(fragment: KelvinCustomEQFragment) {
        selectedFragment = fragment
    }

    override fun getNavViewLayout() = R.layout.layout_kelvin_bottom_navigation_view

    /**
     * After the base class finishes, this asks the device for battery, all ANC modes, the three
     * levels and the EQ preset so the tabs can show current values. Each request does nothing if
     * its handler is still null.
     */
    override fun onGattReady() {
        super.onGattReady()
        requestBatteryLevels()
        getAllANCModes()
        getEnvironmentLevel()
        getAncLevel()
        getSpeechLevel()
        getPreset()
    }

    /**
     * Passes this activity as the interface for both handlers. getCustomEQHandler returns null
     * until this has run.
     */
    override fun onServiceConnected() {
        Timber.d("onServiceConnected")
        super.onServiceConnected()
        shareGaiaHandler = ShareRhapHandler(this)
        customEQHandler = CustomEQHandler(this)
    }

    /**
     * When the EQ fragment is not attached, the incoming data is dropped rather than queued.
     */
    override fun toggleEqButton(data: ByteArray) {
        if (eqFragment.isAdded) {
            eqFragment.toggleButton(data)
        }
    }

    override val audioManager: AudioManager?
        get() = theAudioManager

    override fun requestBatteryLevels() {
        presenter.service?.requestBatteryLevel()
    }

    /**
     * With no service, this only logs and requests nothing.
     */
    override fun requestFirmwareVersion() {
        presenter.service?.let {
            Timber.d("requestFirmwareVersion() requesting firmware version from DIS")
            it.requestFirmwareRevision()
        } ?: Timber.d("requestFirmwareVersion() mService is null")
    }

    override fun requestSerialNumber() {
        presenter.service?.let {
            it.requestSerialNumber()
        } ?: Timber.d("requestSerialNumber() mService is null")
    }

    /**
     * The update reaches the home fragment only while it is attached, so values that arrive while
     * it is detached are not kept here.
     */
    override fun updateBatteryLevel(batLevel: Int) {
        if (homeScreenFragment.isAdded) {
            homeScreenFragment.updateBatteryLevel(batLevel)
        }
    }

    override fun updateBatteryLevels(left: Int, right: Int) {
    }

    override fun onMasterSlaveStatus(left: Int, right: Int) {
    }

    override fun requestMasterSlaveStatus() {
    }

    override fun onBatteryLevels(left: Int, right: Int) {
    }

    override fun refreshHomeScreenConnectionState(state: Int, notify: Boolean, deviceName: String) {
        if (homeScreenFragment.isAdded) {
            homeScreenFragment.refreshConnectionState(state, notify, deviceName)
        }
    }

    override fun updateBudPosition(data: ByteArray) {
    }

    override fun updateBudPosition(deviceData: DeviceData) {
    }

    /**
     * The home fragment is always updated. The playing flag is the inverse of isPaused and goes
     * only to the current fragment, and only if it is one of the two EQ fragments.
     */
    override fun updateMediaControls(isPaused: Boolean) {
        homeScreenFragment.updateMediaControl(isPaused)
        (selectedFragment as? KelvinEQFragment)?.playing(!isPaused)
        (selectedFragment as? KelvinCustomEQFragment)?.playing(!isPaused)
    }

    override fun debugProcessLostEarbudPositiion(data: ByteArray) {}

    override fun addListener(listener: ANCRhapHandler.RhaANCRhapManagerListener) {
        ancRhapHandler?.addListener(listener)
    }

    override fun removeListener(listener: ANCRhapHandler.RhaANCRhapManagerListener) {
        ancRhapHandler?.removeListener(listener)
    }

    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean {
        return super.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    /**
     * Unlike the ANC cache getters, this has no fallback to 0, so it must only be called after the
     * base class has created equalizerGaiaHandler.
     */
    override fun getEQCachedPreset(): Int {
        return equalizerGaiaHandler!!.cachedPreset
    }

    override fun setPreset(command: Int, isOverwritable: Boolean) {
        equalizerGaiaHandler?.setPreset(command, isOverwritable)
    }

    override fun getPreset() {
        equalizerGaiaHandler?.getPreset()
    }

    override fun addListener(listener: EqualizerRhapHandler.RhaEQRhapManagerListener) {
        equalizerGaiaHandler?.addListener(listener)
    }

    override fun removeListener(listener: EqualizerRhapHandler.RhaEQRhapManagerListener) {
        equalizerGaiaHandler?.removeListener(listener)
    }

    /**
     * Hands every incoming packet to the equalizer handler and returns its result, so the same
     * need for an existing equalizer handler applies here and in onRemoveRHAPPacket.
     */
    override fun onReceiveGAIAPacket(data: ByteArray): Int {
        return equalizerGaiaHandler!!.onReceiveRHAPPacket(data)
    }

    override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
        return equalizerGaiaHandler!!.onRemoveRHAPPacket(data)
    }

    /**
     * Returns false both when the ANC handler is missing and when it reports that the send failed.
     * The ANC setters and getters below follow the same pattern.
     */
    override fun setAnc(onOff: Int): Boolean {
        return ancRhapHandler?.sendAnc(onOff).orFalse()
    }

    override fun setSpeech(onOff: Int): Boolean {
        return ancRhapHandler?.sendSpeechMode(onOff).orFalse()
    }

    override fun setEnvironment(onOff: Int): Boolean {
        return ancRhapHandler?.sendEnvironment(onOff).orFalse()
    }

    /**
     * A missing handler and a failed send are treated the same way and both report error 170
     * through RhaError.
     */
    override fun setEnvironmentLevel(level: Int) {
        if (!ancRhapHandler?.sendEnvironmentLevel(level).orFalse()) {
            RhaError.handleError(170)
        }
    }

    override fun getEnvironmentLevel(): Boolean {
        return ancRhapHandler?.getEnvironmentLevel().orFalse()
    }

    /**
     * Unlike the environment and speech level setters, this needs ancRhapHandler to exist before
     * it is called.
     */
    override fun setAncLevel(level: Int) {
        if (!ancRhapHandler!!.sendAncLevel(level)) {
            RhaError.handleError(170)
        }
    }

    override fun setSpeechLevel(level: Int) {
        if (!ancRhapHandler?.sendSpeechLevel(level).orFalse()) {
            RhaError.handleError(170)
        }
    }

    override fun getAncLevel(): Boolean {
        return ancRhapHandler?.getAncLevel().orFalse()
    }

    override fun getSpeechLevel(): Boolean {
        return ancRhapHandler?.getSpeechLevel().orFalse()
    }

    override fun setQAMode(onOff: Int): Boolean {
        return ancRhapHandler?.sendQAMode(onOff).orFalse()
    }

    override fun setAncOff(): Boolean {
        return ancRhapHandler?.sendAncOff().orFalse()
    }

    /**
     * The cached-value getters return 0 when there is no ANC handler, and the matching setters are
     * silently ignored in that case.
     */
    override fun getANCCachedPreset(): Int {
        return ancRhapHandler?.getCachedPreset().orZero()
    }

    override fun setANCCachedPreset(ancPreset: Int) {
        ancRhapHandler?.setCachedPreset(ancPreset)
    }

    override fun getCachedEnvLevel(): Int {
        return ancRhapHandler?.getCachedEnvLevel().orZero()
    }

    override fun setCachedEnvLevel(level: Int) {
        ancRhapHandler?.setCachedEnvLevel(level)
    }

    override fun getCachedAncLevel(): Int {
        return ancRhapHandler?.getCachedAncLevel().orZero()
    }

    override fun setCachedAncLevel(level: Int) {
        ancRhapHandler?.setCachedAncLevel(level)
    }

    override fun getCachedSpeechLevel(): Int {
        return ancRhapHandler?.getCachedSpeechLevel().orZero()
    }

    override fun setCachedSpeechLevel(level: Int) {
        ancRhapHandler?.setCachedSpeechLevel(level)
    }

    override fun getAllANCModes() {
        ancRhapHandler?.getAllANCModes()
    }

    /**
     * Stores the raw status in shared DeviceData without converting it, the same as
     * onGamingStatus.
     */
    override fun onCinemaStatus(status: Int) {
        DeviceData.cinemaState = status
    }

    override fun onGamingStatus(status: Int) {
        DeviceData.gamingState = status
    }

    /**
     * The raw status is turned into a Boolean by the wear detection screen's helper before it is
     * stored.
     */
    override fun onAutoPauseStatus(status: Int) {
        DeviceData.isAutoPauseEnabled = SettingsWearDetectionActivity.isAutoPauseOn(status)
    }

    override fun onAutoPlayStatus(status: Int) {
        DeviceData.isAutoPlayEnabled = SettingsWearDetectionActivity.isAutoPlayOn(status)
    }

    /**
     * Stores the new setting in DeviceData first, then refreshes the standby row, but only when
     * the settings fragment is attached.
     */
    override fun onAutoTimerStatus(status: Int) {
        DeviceData.currentAutoTimerSetting = status
        if (settingsFragment.isAdded) {
            settingsFragment?.updateAutoTimer()
        }
    }

    /**
     * Returns false until onServiceConnected has created the share handler.
     */
    override fun sendMasterShare(onOff: Boolean): Boolean {
        return shareGaiaHandler?.sendMasterShare(onOff).orFalse()
    }

    override fun sendSlaveShare(onOff: Boolean): Boolean {
        return shareGaiaHandler?.sendSlaveShare(onOff).orFalse()
    }

    override fun addListener(listener: ShareRhapHandler.RhaShareRhapManagerListener) {
        shareGaiaHandler?.addListener(listener)
    }

    override fun removeListener(listener: ShareRhapHandler.RhaShareRhapManagerListener) {
        shareGaiaHandler?.removeListener(listener)
    }

    override fun getCustomEQHandler(): CustomEQHandler? {
        return customEQHandler
    }
}
