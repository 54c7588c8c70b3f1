/*
 * Holds the state of the currently connected headset in one process-wide object, which the screens
 * and protocol handlers read and write directly. Connection code fills fields such as deviceType,
 * transportType and firmwareVersion, and the helpers use them to pick a home screen, build packets
 * of the right transport and normalise version strings. Customisation bytes are kept in a
 * fixed-size array that is allocated on first write. clearDeviceData puts the per-device fields
 * back to their defaults. The mock initialisers fill the same fields with canned values.
 */
package com.taltetix.rhaconnect.devices

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.bell.BellHomeScreenActivity
import com.taltetix.rhaconnect.activities.devices.kelvin.KelvinHomeScreenActivity
import com.taltetix.rhaconnect.activities.devices.maxwell.MaxwellHomeScreenActivity
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.activities.settings.voiceprompts.VoicePromptLanguage
import com.taltetix.rhaconnect.protocols.ProtocolInterface
import com.taltetix.rhaconnect.rhap.handlers.CustomizationRhapHandler
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.appContext
import com.taltetix.rhaconnect.utils.orZero
import com.taltetix.rhaconnect.utils.Tracking
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacketBLE
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacketBREDR
import timber.log.Timber

// Static class to hold data for the current device if an RHA device is connected
object DeviceData {
    var currentlyConnectedDevices: MutableList<String> = arrayListOf()
    var currentlyConnectedRhaDevicesCount  = 0
    var deviceType: RhaDeviceType? = null
    var isConnected = false
    var isMasterOnCharge = false
    var isSlaveOnCharge = false
    var isLeftBudMaster = false
    var isRightBudMaster = false
    var isSlaveBudConnected = false
    var isAutoPauseEnabled = false
    var isAutoPlayEnabled = false
    var isPauseWithAmbientEnabled = false
    var isImmediateAlertEnabled = false
    var disconnectingState: ScanningActivity.DisconnectingState = ScanningActivity.DisconnectingState.IDLE
    var leftConnected = false
    var rightConnected = false
    var isUpgrading = false
    var macAddress: String? = null
    var firmwareVersion = ""
    var androidPlayStoreVersion = ""
    var serialNumber = ""
    var voicePromptLanguage: VoicePromptLanguage? = null
    val currentLanguage
        get() = VoicePromptLanguage.translatedName(voicePromptLanguage?.name) ?: appContext()?.resources?.getString(R.string.settings_main_default_voice_prompt_lang).orEmpty()
    var isMockDevice = false
    var isEspressoTest = false
    /**
     * Battery levels start at -1, and clearDeviceData sets them back to -1.
     */
    var primaryBatteryLevel = -1
    var secondaryBatteryLevel = -1
    /**
     * Both battery lambdas are lateinit, so they must be assigned before use; reading either one
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var requestBattery: () -> Unit
    lateinit var receiveBattery: (RhapPacket) -> Unit
    var currentAutoTimerSetting = -1

    var requestMasterSlave: (() -> Unit)? = null
    var receiveMasterSlave: ((RhapPacket) -> Unit)? = null

    // RHAP specific fields
    var cachedAncPreset: Int = Commands.ANC_NO_SETTING
    var cachedAncEnvLevel: Int = 0
    var cachedAncLevel: Int = 0
    var cachedAncSpeechLevel: Int = 0
    var cachedEqPreset: Int = 0
    var customisationSettings = ByteArray(0)
    var currentAssistantSetting: Int = 0
    var hasLegacyProductBeenFound = false
    var legacyProductName = ""
    var splashAnimationShown: Boolean = false
    var transportType: Int = -1
    /**
     * A LinkedHashMap keeps keys in the order they were first inserted, so iteration follows that
     * order.
     */
    var lastSentCommandMap: MutableMap<String, Int?> = LinkedHashMap()
    var cinemaState = 0
    var gamingState = 0
    var defaultLocationEnabled: Boolean = false
    var homescreenLayoutId: Int = 0
    var secondaryTransferTime = 0L
    /**
     * Like the battery lambdas, this must be assigned before its first use.
     */
    lateinit var protocolInterface: ProtocolInterface

    /**
     * JvmStatic exposes this setter to Java callers as a static method on DeviceData.
     */
    @JvmStatic
    fun setIsUpgrading(isUpgrading: Boolean) {
        DeviceData.isUpgrading = isUpgrading
    }

    /**
     * Picks the home screen class from the product name, forcing ScanningActivity when deviceType
     * is null, unknown, or homescreenLayoutId is still 0. It then hands the result to whichever
     * callback matches and also returns it.
     */
    fun getHomeScreenActivity(
        homeScreen: ((Class<out Activity>) -> Unit)? = null,
        scanningScreen: ((Class<out Activity>) -> Unit)? = null): Class<out Activity> {
        Timber.d("getHomeScreenActivity deviceType?.prodName.orEmpty() = %s", deviceType?.prodName.orEmpty())

        var homePageVar: Class<out Activity> = when(deviceType?.prodName.orEmpty()) {
            RhaDeviceType.DEVICE_BELL.prodName -> BellHomeScreenActivity::class.java
            RhaDeviceType.DEVICE_KELVIN.prodName -> KelvinHomeScreenActivity::class.java
            RhaDeviceType.DEVICE_MAXWELL.prodName -> MaxwellHomeScreenActivity::class.java
            else -> ScanningActivity::class.java
        }

        // A known product with homescreenLayoutId 0 still goes to scanning. For example,
        // DEVICE_KELVIN with layout 0 gives ScanningActivity and calls only scanningScreen.
        if (homescreenLayoutId == 0) {
            homePageVar = ScanningActivity::class.java
        }

        if (homePageVar == ScanningActivity::class.java) {
            scanningScreen?.invoke(ScanningActivity::class.java)
        } else {
            homeScreen?.invoke(homePageVar)
        }
        return homePageVar
    }

    /**
     * Converts a cached ANC bit-field value into the preset number 1 to 4 and is the inverse of
     * getBitFieldFromAncPreset. Any value not listed gives 0.
     */
    fun getAncPresetFromBitField(cachedPreset: Int): Int {
        return when (cachedPreset) {
            Commands.ANC_BIT_FIELD_ANC_ON -> 1
            Commands.ANC_BIT_FIELD_ENV -> 3
            Commands.ANC_BIT_FIELD_QA -> 4
            Commands.ANC_BIT_FIELD_SPEECH -> 2
            else -> 0
        }
    }

    /**
     * Preset 0 or any number outside 1 to 4 maps to ANC_BIT_FIELD_ANC_OFF.
     */
    fun getBitFieldFromAncPreset(cachedPreset: Int): Int {
        return when (cachedPreset) {
            1 -> Commands.ANC_BIT_FIELD_ANC_ON
            2 -> Commands.ANC_BIT_FIELD_SPEECH
            3 -> Commands.ANC_BIT_FIELD_ENV
            4 -> Commands.ANC_BIT_FIELD_QA
            else -> Commands.ANC_BIT_FIELD_ANC_OFF
        }
    }

    /**
     * Writes one byte of the customisation payload. An index outside 0 to
     * BUD_CUSTOMIZATION_PAYLOAD_SIZE - 1 is logged and ignored.
     */
    fun setCustomValue(index: Int, value: Byte) {
        if (index < 0 || Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE <= index) {
            Tracking.logException(message = "setCustomValue index out of range $index range 0 to ${Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE - 1}")
            return
        }

        // After clearDeviceData the array is empty, so the first write allocates a zero-filled
        // array of full size. The other bytes stay zero until they are written.
        if (customisationSettings.size != Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE) {
            customisationSettings = ByteArray(Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE)
        }
        customisationSettings[index] = value
    }

    /**
     * Input of any other length is dropped without logging. The bytes are copied into the held
     * array, so later changes to the caller's array do not reach customisationSettings.
     */
    fun setCustomizationValues(values: ByteArray) {
        if (values.size == Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE) {
            if (customisationSettings.size != Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE) {
                customisationSettings = ByteArray(Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE)
            }
            for (i in 0 until Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE) {
                customisationSettings[i] = values[i]
            }
        }
    }

    /**
     * Lines up the zero padding of the device and latest firmware versions so they read alike,
     * then stores both strings back. The loop walks only the device version's parts.
     */
    fun handleFirmwareVersions() {
        val currentFirmwareVersionNumbers = firmwareVersion.split(".").toMutableList()
        val latestVersionNumbers =
            DownloadHelper.getLatestFirmwareVersion(deviceType?.prodName.orEmpty()).split(".").toMutableList()

        // At the first part whose length differs, drop a leading zero from the longer one
        loop@ for (i in currentFirmwareVersionNumbers.indices) {
            val latestLength = latestVersionNumbers.getOrNull(i)?.length.orZero()
            val currentLength = currentFirmwareVersionNumbers.getOrNull(i)?.length.orZero()
            when {
                // If part i is empty or missing on both sides, the method returns before anything
                // is written back.
                latestLength == 0 && currentLength == 0 -> return
                // Trace: current "1.02.3" and latest "1.2.3". Part 0 has equal lengths, so the
                // loop moves on. At part 1 the current part "02" is longer, so it becomes "2" and
                // the loop stops. firmwareVersion becomes "1.2.3".
                latestLength > currentLength -> {
                    // Only one leading zero is removed, and only at the first part whose lengths
                    // differ. Later parts are left as they are.
                    if (latestVersionNumbers[i].startsWith("0") && latestVersionNumbers.getOrNull(i)?.length.orZero() > 1) {
                        latestVersionNumbers[i] = latestVersionNumbers[i].removeRange(0, 1).toString()
                    }
                    break@loop
                }
                latestLength < currentLength -> {
                    if (currentFirmwareVersionNumbers[i].startsWith("0") && currentFirmwareVersionNumbers.getOrNull(i)?.length.orZero() > 1) {
                        currentFirmwareVersionNumbers[i] = currentFirmwareVersionNumbers[i].removeRange(0, 1).toString()
                    }
                    break@loop
                }
            }
        }

        firmwareVersion = currentFirmwareVersionNumbers.joinToString(".")
        DownloadHelper.setLatestFirmwareVersion(
            deviceType?.prodName.orEmpty(),
            latestVersionNumbers.joinToString("."),
        )
    }

    /**
     * Pads each single-character part with a zero. For example, "1.2.10" becomes "01.02.10". An
     * empty string splits into one empty part and comes back as "".
     */
    fun getParsedFirmwareVersion(firmwareVersion: String): String {
        val currentFirmwareVersionNumbers = firmwareVersion.split(".").toMutableList()
        for (chunk in currentFirmwareVersionNumbers.indices) {
            if (currentFirmwareVersionNumbers[chunk].length == 1) {
                currentFirmwareVersionNumbers[chunk] = "0" + currentFirmwareVersionNumbers[chunk]
            }
        }
        val formattedString = currentFirmwareVersionNumbers.joinToString(".")
        return formattedString
    }

    /**
     * True only when the product name equals Bell's. A null deviceType is compared through its
     * orEmpty fallback.
     */
    fun usesGaiaV3forOta() = deviceType?.prodName.orEmpty() == RhaDeviceType.DEVICE_BELL.prodName

    /**
     * transportType starts at -1 and is reset to -1, so before it is set every packet is built as
     * RhapPacketBREDR.
     */
    fun createRhapPacket(vendorId: Int, commandId: Int): RhapPacket {
        // Transport type 0 is BLE
        return if (transportType == 0) {
            RhapPacketBLE(vendorId, commandId)
        } else {
            RhapPacketBREDR(vendorId, commandId)
        }
    }

    /**
     * Does nothing while Bluetooth is off. Otherwise it asks for the A2DP profile proxy, which
     * Android delivers later to the listener, and the listener receives the two callbacks and the
     * MAC flag.
     */
    fun listenForCurrentlyConnectedDevice(shouldSetMacAddress: Boolean = false, connectionCallback: () -> Unit = ConnectionCallbackNoOp, legacyCallback: () -> Unit = LegacyCallbackNoOp) {
        if (BluetoothAdapter.getDefaultAdapter().isEnabled) {
            BluetoothAdapter.getDefaultAdapter().getProfileProxy(
                appContext(),
                ConnectedDevicesServiceListener(legacyCallback, shouldSetMacAddress, connectionCallback),
                BluetoothProfile.A2DP
            )
        }
    }

    /**
     * An unknown product ID falls back to the Bell mock. Neither branch sets deviceType or
     * isMockDevice, so the caller must set those.
     */
    fun initMockDeviceData(productId: String) {
        when (productId) {
            RhaDeviceType.DEVICE_BELL.prodId -> initMockBell()
            RhaDeviceType.DEVICE_KELVIN.prodId -> initMockKelvin()
            else -> initMockBell()
        }
    }

    private fun initMockBell() {
        isLeftBudMaster = true
        isRightBudMaster = false
        isSlaveBudConnected = true
        isAutoPauseEnabled = true
        firmwareVersion = "00.00.00.01"
        serialNumber = "123456789"
        cachedAncPreset = Commands.ANC_BIT_FIELD_ANC_ON
        cachedAncEnvLevel = 1
        cachedEqPreset = Commands.EQ_ENERGY
        // This only takes effect if DEFAULT_VALUES has exactly BUD_CUSTOMIZATION_PAYLOAD_SIZE
        // bytes. Otherwise setCustomizationValues drops it.
        setCustomizationValues(CustomizationRhapHandler.DEFAULT_VALUES)
        currentAssistantSetting = 0b01
        currentAutoTimerSetting = 1
        transportType = 0
    }

    /**
     * Unlike the Bell mock, this one sets cinemaState and gamingState but does not fill
     * customisationSettings.
     */
    private fun initMockKelvin() {
        isLeftBudMaster = true
        isRightBudMaster = false
        isSlaveBudConnected = true
        isAutoPauseEnabled = true
        firmwareVersion = "00.00.00.01"
        serialNumber = "123456789"
        cachedAncPreset = Commands.ANC_BIT_FIELD_ANC_ON
        cachedAncEnvLevel = 2
        cachedEqPreset = Commands.EQ_ENERGY
        currentAssistantSetting = 0b01
        currentAutoTimerSetting = 1
        cinemaState = 0
        gamingState = 1
        transportType = 0
    }

    /**
     * Resets the per-device fields only. The connected-device list and count, disconnectingState,
     * the callbacks, protocolInterface, the legacy product fields, splashAnimationShown,
     * defaultLocationEnabled, homescreenLayoutId and currentAssistantSetting keep their values.
     */
    fun clearDeviceData() {
        Timber.d("DeviceData Cleared")
        deviceType = null
        isConnected = false
        isMasterOnCharge = false
        isSlaveOnCharge = false
        isLeftBudMaster = false
        isRightBudMaster = false
        isSlaveBudConnected = false
        isAutoPauseEnabled = false
        isAutoPlayEnabled = false
        isPauseWithAmbientEnabled = false
        isImmediateAlertEnabled = false
        leftConnected = false
        rightConnected = false
        isUpgrading = false
        macAddress = null
        firmwareVersion = ""
        androidPlayStoreVersion = ""
        serialNumber = ""
        voicePromptLanguage = null
        isMockDevice = false
        cachedAncPreset = Commands.ANC_NO_SETTING
        cachedAncEnvLevel = 0
        cachedAncLevel = 0
        cachedAncSpeechLevel = 0
        cachedEqPreset = 0
        // An empty array here makes the next setCustomValue allocate a fresh full-size array.
        customisationSettings = ByteArray(0)
        cinemaState = 0
        gamingState = 0
        primaryBatteryLevel = -1
        secondaryBatteryLevel = -1
        currentAutoTimerSetting = -1
        transportType = -1
        // A new map is assigned rather than clearing the old one, so any code still holding the
        // old map does not see the reset.
        lastSentCommandMap = LinkedHashMap()
        secondaryTransferTime = 0L
    }

    fun isLeftBudConnected(): Boolean {
        return leftConnected
    }

    fun isRightBudConnected(): Boolean {
        return rightConnected
    }
}
