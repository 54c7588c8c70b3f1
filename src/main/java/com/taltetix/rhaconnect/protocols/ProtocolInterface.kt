/*
 * Declares the fixed values a headphone vendor must supply: bit-field flags, audio control codes,
 * notification IDs, command IDs, status codes, protocol version, vendor IDs, EQ presets, GATT
 * UUIDs and OTA progress factors. Each member is a read-only property or plain function, so an
 * implementation such as RhapVendor can answer every one with a getter and keep no state. Values
 * are read through the interface, which lets one vendor object be swapped for another. Because it
 * extends CustomiseEQInterface, an implementation must also supply the custom EQ members.
 */
package com.taltetix.rhaconnect.protocols

import androidx.appcompat.app.AppCompatActivity
import com.taltetix.rhaconnect.activities.devices.common.CustomiseEQInterface
import java.util.UUID

/**
 * Implementers also inherit CustomiseEQInterface, which RhapVendor answers with
 * isCustomEQSupported and five bands of minimum gain, maximum gain, frequency and Q.
 */
interface ProtocolInterface : CustomiseEQInterface {

    /*
    RHA protocol specific details (bit fields)
     */
    val bitFieldNoSetting: Byte

    /**
     * Flags are typed Byte, so any value above 127 must be narrowed with toByte. RhapVendor gives
     * 1, 2, 4 and 8, one distinct bit each, so several flags can be combined in one byte.
     */
    val bitFieldQA: Byte
    val bitFieldEnv: Byte
    val bitFieldSpeech: Byte
    val bitFieldAncOff: Byte
    val bitFieldAncOn: Byte


    /*
    Audio specific details (volume, playback, skipping, etc)
     */
    val audioVolumeUp: Byte
    /**
     * Audio codes are plain Byte values, not bit flags. RhapVendor numbers them 1 through 9 in
     * declaration order.
     */
    val audioVolumeDown: Byte
    val audioPlay: Byte
    val audioPause: Byte
    val audioStop: Byte
    val audioMicrophoneMute: Byte
    val audioMicrophoneUnmute: Byte
    val audioSkipForward: Byte
    val audioSkipBackward: Byte


    /*
    Specific notification IDs
     */
    val notificationQA: Byte
    val notificationEnv: Byte
    val notificationSpeech: Byte
    val notificationANC: Byte
    val notificationBattery: Byte
    val notificationMasterSlave: Byte
    val notificationPlayPause: Byte


    /*
    Command IDs. Only populated if used by the relevant vendor. Default to -1
    */
    val commandNoOp: Short
    /**
     * Command IDs are typed Short so that IDs above 127 fit, such as 256, 512 and 513 in
     * RhapVendor.
     */
    val commandGetProtocolVersion: Short
    val commandGetAudioControl: Short
    val commandGetAmbientState: Short
    val commandSetAmbientState: Short
    val commandGetAmbientLevel: Short
    val commandSetAmbientLevel: Short
    val commandGetSmartAssistantState: Short
    val commandSetSmartAssistantState: Short
    val commandGetAutoPowerOffMode: Short
    val commandSetAutoPowerOffMode: Short
    val commandGetAutomaticWearDetectionState: Short
    val commandSetAutomaticWearDetectionState: Short
    val commandProductRename: Short
    val commandGetMasterSlaveStatus: Short
    val commandGetPlayPauseStatus: Short
    val commandGetBatteryLevel: Short
    val commandGetHearThroughState: Short
    val commandSetHearThroughState: Short
    val commandGetGamingState: Short
    val commandSetGamingState: Short
    val commandGetCinemaState: Short
    val commandSetCinemaState: Short
    val commandGetAncLevel: Short
    val commandSetAncLevel: Short
    val commandGetAncState: Short
    val commandSetAncState: Short
    val commandGetAncFeatures: Short
    val commandResetAncFeatures: Short
    val commandGetSpeechLevel: Short
    val commandSetSpeechLevel: Short
    val commandGetSpeechFilter: Short
    val commandSetSpeechFilter: Short
    val commandShareMeStatus: Short
    val commandEnableDisableMasterShareMe: Short
    val commandEnableDisableSlaveShareMe: Short


    /*
    Status responses
     */
    val statusSuccess: Byte
    /**
     * RhapVendor numbers these 0 to 4, so statusSuccess is the only zero.
     */
    val statusNotSupported: Byte
    val statusInvalidParameter: Byte
    val statusInsufficientResources: Byte
    val statusIncorrectState: Byte


    /*
    Protocol versions supported
     */
    val protocolVersionMajor: Byte
    /**
     * Major and minor are separate bytes. RhapVendor reports 1 and 2 and sets the
     * highest-supported value to -1.
     */
    val protocolVersionMinor: Byte
    val protocolVersionHighestSupported: Byte


    /*
    Vendor Ids
     */
    val qualcommVendorID: Short
    val rhaVendorID: Short


    /*
    QCC Equalizer specific details
     */
    val commandGetUserEQControl: Short
    val commandSetUserEQControl: Short
    val commandGetUserEQParameter: Short
    val commandSetUserEQParameter: Short
    val commandToggleEQControl: Short
    /**
     * Preset IDs are Byte, so eqSettingDefault can hold -1 beside the 0 to 4 presets that
     * RhapVendor assigns.
     */
    val eqSettingDefault: Byte
    val eqSettingNeutral:Byte
    val eqSettingBright: Byte
    val eqSettingEnergy: Byte
    val eqSettingVocal: Byte
    val eqSettingWarm: Byte
    val eqVendorID: Short


    /*
    Custom EQ specific details
    */
    val commandGetCustomisation: Short
    val commandSetCustomisation: Short
    val commandSetEQ: Short
    val commandGetEQ: Short
    val commandFindMe: Short
    /**
     * A Byte count. RhapVendor sets it to 8.
     */
    val customisationPayloadSize: Byte
    val getFindMeToneNone: Byte
    val getFindMeToneHigh: Byte


    /*
    Firmware update specific details
     */
    val commandGetFirmwareVersion: Short
    val commandGetChargerConnectionStatus: Short
    val commandGetSerialNumber: Short
    val commandGetAudioPromptLanguage: Short


    /*
    Service UUIDs
     */
    val gattServiceUUID: UUID
    /**
     * These are read through getters, so an implementation may build a new UUID on every access,
     * as RhapVendor does. Compare them with equals, not by identity.
     */
    val commandCharacteristicUUID: UUID
    val responseCharacteristicUUID: UUID
    val dataCharacteristicUUID: UUID


    /*
    Find My Headphones onboarding
    */
    val findMyHeadphonesOnboardingActivity: Class<out AppCompatActivity>


    /*
    OTA Progress multiplication factor for each vendor
     */
    val otaProgressMultiplicationFactor: Int


    /*
    Voice Prompt OTA Progress multiplication factor for each vendor
     */
    val otaVoicePromptProgressMultiplicationFactor: Int


    /**
     * sendSpeechNotification - API to check whether
     * speech notification needs to be sent
     * to the customer
     */
    fun sendSpeechNotification(): Boolean
}
