/*
 * Sits between the packet transport and the rest of the app for the main device features. Query
 * calls such as getBatteryLevels are forwarded to a MainRhapManager, and most of them are skipped
 * when DeviceData.isMockDevice is set. Packets arriving through the RhapHandlerInterface methods
 * go to that same manager, while outgoing packets and timeouts are passed on to the
 * RhapSendInterface callback. Results come back through the MainRhapManagerListener methods this
 * class implements. Each one is relayed in registration order to every listener in mainListeners,
 * starting with the one given to the constructor.
 */
package com.taltetix.rhaconnect.rhap.handlers

import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.MainRhapManager
import com.taltetix.rhaconnect.rhap.MainRhapManager.MainRhapManagerListener
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import timber.log.Timber

class MainRhapHandler(private val callback: RhapSendInterface, listener: MainRhapManagerListener) : MainRhapManagerListener, RhapHandlerInterface {

    /**
     * Registered receivers of manager results. Because it is an ArrayList, the same listener can
     * be added twice and will then get every callback twice. It must not be changed from inside a
     * callback while a dispatch loop is iterating it, or the iterator throws
     * ConcurrentModificationException.
     */
    private var mainListeners: ArrayList<MainRhapManagerListener> = ArrayList()
    /**
     * This handler is passed as both the first and the third argument. DeviceData.transportType is
     * read only here, so a later change to it does not reach this manager.
     */
    private val mainGaiaManager  = MainRhapManager(this, DeviceData.transportType, this)

    init {
        // Runs after both property initializers, so the constructor's listener is added once the
        // manager already exists and stays first in dispatch order unless it is removed.
        mainListeners.add(listener)
    }

    fun addListener(listener: MainRhapManagerListener) {
        Timber.d("addListener")
        mainListeners.add(listener)
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener that was added twice
     * still receives each callback once.
     */
    fun removeListener(listener: MainRhapManagerListener) {
        Timber.d("removeListener")
        mainListeners.remove(listener)
    }

    fun getSupportedFeatures() {
        Timber.d("getSupportedFeatures")
        // On a mock device the manager is never asked, so no reply can follow from this call. The
        // same early return guards every getter from here down to getChargerNotifications.
        if (DeviceData.isMockDevice) return
        mainGaiaManager.getSupportedFeatures()
    }

    fun getBatteryLevels() {
        Timber.d("getBatteryLevels")
        if (DeviceData.isMockDevice) return
        mainGaiaManager.getBatteryLevels()
    }

    fun getMasterSlaveStatus() {
        Timber.d("getMasterSlaveStatus")
        if (DeviceData.isMockDevice) return
        mainGaiaManager.getMasterSlaveStatus()
    }

    fun getWearDetectionStatus() {
        Timber.d("getWearDetectionStatus")
        if (DeviceData.isMockDevice) return
        mainGaiaManager.getWearDetectionStatus()
    }

    fun getSmartAssistantStatus() {
        Timber.d("getSmartAssistantStatus")
        if (DeviceData.isMockDevice) return
        mainGaiaManager.getSmartAssistant()
    }

    fun getAutoTimerStatus() {
        Timber.d("getAutoTimerStatus")
        if (DeviceData.isMockDevice) return
        mainGaiaManager.getAutoTimerStatus()
    }

    fun getCinemaStatus() {
        Timber.d("getCinemaStatus")
        if (DeviceData.isMockDevice) return
        mainGaiaManager.getCinemaStatus()
    }

    fun getGamingStatus() {
        Timber.d("getGamingStatus")
        if (DeviceData.isMockDevice) return
        mainGaiaManager.getGamingStatus()
    }

    fun getFirmwareVersion() {
        Timber.d("getFirmwareVersion")
        if (DeviceData.isMockDevice) return
        mainGaiaManager.getFirmwareVersion()
    }

    fun getSerialNumber() {
        Timber.d("getSerialNumber")
        if (DeviceData.isMockDevice) return
        mainGaiaManager.getSerialNumber()
    }

    fun getVoicePromptLanguage() {
        Timber.d("getVoicePromptLanguage")
        if (DeviceData.isMockDevice) return

        mainGaiaManager.getVoicePromptLanguage()
    }

    fun getChargerNotifications() {
        Timber.d("getNotifications")
        if (DeviceData.isMockDevice) return
        // The flag is fixed at true here, whereas getNotifications below takes it as a parameter.
        mainGaiaManager.getChargerNotifications(true)
    }


    fun noOp() {
        Timber.d("getInformation")
        // Unlike the getters above, there is no isMockDevice check, so noOp, getInformation and
        // getNotifications reach the manager on mock devices too.
        mainGaiaManager.noOp()
    }

    fun getInformation(information: Int) {
        Timber.d("getInformation")
        mainGaiaManager.getInformation(information)
    }



    fun getNotifications(information: Int, notify: Boolean) {
        Timber.d("getNotifications")
        mainGaiaManager.getNotifications(information, notify)
    }

    /* RHAPHandler Interface */
    override fun onReceiveRHAPPacket(data: ByteArray): Int {
        Timber.d("onReceiveGAIAPacket")
        // The Int result comes straight from the manager's onReceiveGAIAPacket and is returned to
        // the caller unchanged.
        return mainGaiaManager.onReceiveGAIAPacket(data)
    }

    override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
        Timber.d("onRemoveRHAPPacket")
        return mainGaiaManager.onRemoveRHAPPacket(data)
    }

    override fun onRHAPPacketFailedToSend(data: ByteArray): Boolean {
        Timber.d("onGAIAPacketFailedToSend")
        // A failed send is handled exactly like a removal: the packet goes to the manager's
        // onRemoveRHAPPacket and that result is returned.
        return mainGaiaManager.onRemoveRHAPPacket(data)
    }

    override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface): Boolean {
        Timber.d("sendRHAPPacket")
        // The rhapHandlerInterface argument is passed on as given rather than replaced with this
        // handler, so the callback sees whichever handler the caller supplied.
        return callback.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    override fun onRHAPPacketTimeout(data: ByteArray) {
        // Timeouts are not given to the manager; only the callback hears of them.
        callback.onRhapPacketTimeout(data)
    }

    /* MainRhapManagerListener Interface */
    override fun onGetLedControl(activate: Boolean) {
        Timber.d("onGetLedControl listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onGetLedControl(activate)
        }
    }

    override fun onFeatureSupported(feature: Int) {
        Timber.d("onFeatureSupported listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onFeatureSupported(feature)
        }
    }

    override fun onInformationNotSupported(information: Int) {
        Timber.d("onInformationNotSupported listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onInformationNotSupported(information)
        }
    }

    override fun onChargerConnected(isConnected: Boolean) {
        Timber.d("onChargerConnected listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onChargerConnected(isConnected)
        }
    }

    /**
     * Carries a single level, whereas onBatteryLevels below carries the left and right values
     * separately.
     */
    override fun onGetBatteryLevel(level: Int) {
        Timber.d("onGetBatteryLevel listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onGetBatteryLevel(level)
        }
    }

    override fun onGetRSSILevel(level: Int) {
        Timber.d("onGetRSSILevel listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onGetRSSILevel(level)
        }
    }

    /**
     * The three version parts are forwarded separately, and no combined version string is built
     * here.
     */
    override fun onGetAPIVersion(versionPart1: Int, versionPart2: Int, versionPart3: Int) {
        Timber.d("onGetAPIVersion listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onGetAPIVersion(versionPart1, versionPart2, versionPart3)
        }
    }

    override fun onFeaturesDiscovered() {
        Timber.d("onFeaturesDiscovered listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onFeaturesDiscovered()
        }
    }

    override fun onBatteryLevels(left: Int, right: Int) {
        Timber.d("onBatteryLevels listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onBatteryLevels(left, right)
        }
    }

    override fun onFirmwareVersion(version: String) {
        Timber.d("onFirmwareVersion listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onFirmwareVersion(version)
        }
    }

    override fun onSerialNumber(number: String) {
        Timber.d("onSerialNumber listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onSerialNumber(number)
        }
    }

    override fun onVoicePromptLanguage(languageIndex: Int) {
        // The log message is built by concatenation rather than as a format argument, so the
        // string is assembled even when no Timber tree is planted.
        Timber.d("onVoicePromptLanguage listeners " + mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onVoicePromptLanguage(languageIndex)
        }
    }

    override fun onMasterSlaveStatus(left: Int, right: Int) {
        Timber.d("onMasterSlaveStatus listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onMasterSlaveStatus(left, right)
        }
    }

    override fun onAutoPauseStatus(status: Int) {
        Timber.d("onAutoPauseStatus listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onAutoPauseStatus(status)
        }
    }

    override fun onAutoPlayStatus(status: Int) {
        Timber.d("onAutoPlayStatus listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onAutoPlayStatus(status)
        }
    }

    override fun onAutoTimerStatus(status: Int) {
        Timber.d("onAutoTimerStatus listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onAutoTimerStatus(status)
        }
    }

    override fun onSmartAssistantStatus(status: Int) {
        Timber.d("onSmartAssistantStatus listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onSmartAssistantStatus(status)
        }
    }

    override fun onCinemaStatus(status: Int) {
        Timber.d("onCinemaStatus listeners %s", mainListeners.size)
        for (mainListener in mainListeners) {
            mainListener.onCinemaStatus(status)
        }
    }

    override fun onGamingStatus(status: Int) {
        Timber.d("onGamingStatus listeners %s", mainListeners.size)
        // If a listener throws, the loop stops and listeners later in the list miss this update;
        // the same holds for every dispatch loop above.
        for (mainListener in mainListeners) {
            mainListener.onGamingStatus(status)
        }
    }
}
