/*
 * Supplies the RHA vendor's values for ProtocolInterface. Every property getter returns the same
 * constant on each call, so the object keeps no state and its answers never change. Commands this
 * vendor does not offer return -1. The custom EQ band members also return -1, and
 * isCustomEQSupported is false. The companion object holds raw Int constants: the vendor ID, which
 * the Short vendor properties narrow with toShort, and two masks that split a 16-bit command word
 * into its low 15 bits and its top bit.
 */
package com.taltetix.rhaconnect.protocols

import androidx.appcompat.app.AppCompatActivity
import com.taltetix.rhaconnect.find.FindMyHeadphonesOnboardingActivity
import java.util.UUID

class RhapVendor : ProtocolInterface {

    /**
     * These constants are Int; they are narrowed with toShort where a Short property needs them.
     */
    companion object {
        const val VENDOR_QUALCOMM = 10
        /**
         * 0x664 is 1636, which is within Short range, so toShort keeps the value intact for
         * eqVendorID, qualcommVendorID and rhaVendorID.
         */
        const val VENDOR_RHA = 0x664
        /**
         * These match statusSuccess (0) and statusNotSupported (1) below.
         */
        const val RHA_SUCCESS = 0
        const val RHA_NOT_SUPPORTED = 1
        /**
         * Keeps the low 15 bits of a 16-bit word: 0x8004 and COMMAND_MASK gives 0x0004.
         * ACKNOWLEDGMENT_MASK on the same word isolates the top bit, 0x8000.
         */
        const val COMMAND_MASK = 0b0111111111111111
        const val ACKNOWLEDGMENT_MASK = 0b1000000000000000
    }

    /**
     * Each access parses the string with UUID.fromString and returns a new object. The four UUIDs
     * differ only in their first group.
     */
    override val gattServiceUUID: UUID
        get() = UUID.fromString(
            "00001200-6938-7263-656e-6e6f43616852"
        )

    override val commandCharacteristicUUID: UUID
        get() = UUID.fromString(
            "00001201-6938-7263-656e-6e6f43616852"
        )

    override val responseCharacteristicUUID: UUID
        get() = UUID.fromString(
            "00001202-6938-7263-656e-6e6f43616852"
        )

    override val dataCharacteristicUUID: UUID
        get() = UUID.fromString(
            "00001203-6938-7263-656e-6e6f43616852"
        )

    /**
     * Returns the class itself, not an instance, so a caller can use it to build an Intent.
     */
    override val findMyHeadphonesOnboardingActivity: Class<out AppCompatActivity>
        get() = FindMyHeadphonesOnboardingActivity::class.java

    /**
     * A factor of 1 leaves progress values unscaled for this vendor.
     */
    override val otaVoicePromptProgressMultiplicationFactor: Int
        get() = 1

    override val otaProgressMultiplicationFactor: Int
        get() = 1

    /**
     * Custom EQ is reported as unsupported, and every band getter below returns -1.
     */
    override val isCustomEQSupported: Boolean get() {
        return false
    }

    override val commandGetCustomisation: Short
        get() = 17

    override val commandSetCustomisation: Short
        get() = 18

    /**
     * 513 and 514 exceed Byte range, which is why command IDs are Short.
     */
    override val commandSetEQ: Short
        get() = 513

    override val commandGetEQ: Short
        get() = 514

    override val commandFindMe: Short
        get() = 50

    override val customisationPayloadSize: Byte
        get() = 8

    override val getFindMeToneNone: Byte
        get() = 0

    override val getFindMeToneHigh: Byte
        get() = 1

    /**
     * The -1 here, and in the user EQ and ShareMe commands below, marks a command this vendor does
     * not offer.
     */
    override val commandToggleEQControl: Short
        get() = -1

    override val eqVendorID: Short
        get() = VENDOR_RHA.toShort()

    override val band1MinGain: Float get() {
        return -1.0f
    }

    override val band1MaxGain: Float get() {
        return -1.0f
    }

    override val band1Frequency: Int get() {
        return -1

    }

    override val band1Q: Float get() {
        return -1.0f
    }

    override val band2MinGain: Float get() {
        return -1.0f
    }

    override val band2MaxGain: Float get() {
        return -1.0f
    }

    override val band2Frequency: Int get() {
        return -1
    }

    override val band2Q: Float get() {
        return -1.0f
    }

    override val band3MinGain: Float get() {
        return -1.0f
    }

    override val band3MaxGain: Float get() {
        return -1.0f
    }

    override val band3Frequency: Int get() {
        return -1
    }

    override val band3Q: Float get() {
        return -1.0f
    }

    override val band4MinGain: Float get() {
        return -1.0f
    }

    override val band4MaxGain: Float get() {
        return -1.0f
    }

    override val band4Frequency: Int get() {
        return -1
    }

    override val band4Q: Float get() {
        return -1.0f
    }

    override val band5MinGain: Float get() {
        return -1.0f
    }

    override val band5MaxGain: Float get() {
        return -1.0f
    }

    override val band5Frequency: Int get() {
        return -1
    }

    override val band5Q: Float get() {
        return -1.0f
    }

    override val commandGetUserEQControl: Short
        get() = -1

    override val commandSetUserEQControl: Short
        get() = -1

    override val commandGetUserEQParameter: Short
        get() = -1

    override val commandSetUserEQParameter: Short
        get() = -1

    override val commandShareMeStatus: Short
        get() = -1

    override val commandEnableDisableMasterShareMe: Short
        get() = -1

    override val commandEnableDisableSlaveShareMe: Short
        get() = -1

    /**
     * Reports protocol version 1.2 as separate major and minor bytes.
     */
    override val protocolVersionMajor: Byte
        get() = 1

    override val protocolVersionMinor: Byte
        get() = 2

    override val protocolVersionHighestSupported: Byte
        get() = -1

    override val qualcommVendorID: Short
        get() = VENDOR_RHA.toShort()

    override val rhaVendorID: Short
        get() = VENDOR_RHA.toShort()

    /**
     * 0xFF is the Int 255, and toByte wraps it to -1. All eight bits are set, so this value
     * overlaps every flag below.
     */
    override val bitFieldNoSetting: Byte
        get() = 0xFF.toByte()

    /**
     * QA, Env and Speech use one bit each (1, 2, 4), and AncOn uses 8, so they combine without
     * collision: QA or Speech gives 5. AncOff is 0 and adds no bit.
     */
    override val bitFieldQA: Byte
        get() = 1

    override val bitFieldEnv: Byte
        get() = 2

    override val bitFieldSpeech: Byte
        get() = 4

    override val bitFieldAncOff: Byte
        get() = 0

    override val bitFieldAncOn: Byte
        get() = 8

    /**
     * Audio control codes run 1 through 9 with no gaps.
     */
    override val audioVolumeUp: Byte
        get() = 1

    override val audioVolumeDown: Byte
        get() = 2

    override val audioPlay: Byte
        get() = 3

    override val audioPause: Byte
        get() = 4

    override val audioStop: Byte
        get() = 5

    override val audioMicrophoneMute: Byte
        get() = 6

    override val audioMicrophoneUnmute: Byte
        get() = 7

    override val audioSkipForward: Byte
        get() = 8

    override val audioSkipBackward: Byte
        get() = 9

    /**
     * Notification IDs occupy 64 to 70, and none of them equals a command ID this class returns.
     */
    override val notificationQA: Byte
        get() = 67

    override val notificationEnv: Byte
        get() = 66

    override val notificationSpeech: Byte
        get() = 65

    override val notificationANC: Byte
        get() = 64

    override val notificationBattery: Byte
        get() = 68

    override val notificationMasterSlave: Byte
        get() = 69

    override val notificationPlayPause: Byte
        get() = 70

    /**
     * 256 is 0x100, outside Byte range, like 512 below.
     */
    override val commandNoOp: Short
        get() = 256

    override val commandGetProtocolVersion: Short
        get() = 1

    override val commandGetAudioControl: Short
        get() = 512

    override val commandGetAmbientState: Short
        get() = 5

    /**
     * Each set command sits one below its matching get: 4/5, 6/7, 29/30, 26/27 and 33/34 here, and
     * 42/43 for the speech filter.
     */
    override val commandSetAmbientState: Short
        get() = 4

    override val commandGetAmbientLevel: Short
        get() = 7

    override val commandSetAmbientLevel: Short
        get() = 6

    override val commandGetSmartAssistantState: Short
        get() = 30

    override val commandSetSmartAssistantState: Short
        get() = 29

    override val commandGetAutoPowerOffMode: Short
        get() = 27

    override val commandSetAutoPowerOffMode: Short
        get() = 26

    override val commandGetAutomaticWearDetectionState: Short
        get() = 34

    override val commandSetAutomaticWearDetectionState: Short
        get() = 33

    override val commandProductRename: Short
        get() = 41

    override val commandGetMasterSlaveStatus: Short
        get() = 35

    override val commandGetPlayPauseStatus: Short
        get() = 39

    override val commandGetBatteryLevel: Short
        get() = 36

    /**
     * Hear-through, gaming, cinema, ANC level and state, and speech level commands are all -1,
     * while the ANC features commands (21 and 16) are defined.
     */
    override val commandGetHearThroughState: Short
        get() = -1

    override val commandSetHearThroughState: Short
        get() = -1

    override val commandGetGamingState: Short
        get() = -1

    override val commandSetGamingState: Short
        get() = -1

    override val commandGetCinemaState: Short
        get() = -1

    override val commandSetCinemaState: Short
        get() = -1

    override val commandGetAncLevel: Short
        get() = -1

    override val commandSetAncLevel: Short
        get() = -1

    override val commandGetAncState: Short
        get() = -1

    override val commandSetAncState: Short
        get() = -1

    override val commandGetAncFeatures: Short
        get() = 21

    override val commandResetAncFeatures: Short
        get() = 16

    override val commandGetSpeechLevel: Short
        get() = -1

    override val commandSetSpeechLevel: Short
        get() = -1

    override val commandGetSpeechFilter: Short
        get() = 43

    override val commandSetSpeechFilter: Short
        get() = 42

    /**
     * Status codes run 0 to 4, so only statusSuccess is zero.
     */
    override val statusSuccess: Byte
        get() = 0

    override val statusNotSupported: Byte
        get() = 1

    override val statusInvalidParameter: Byte
        get() = 2

    override val statusInsufficientResources: Byte
        get() = 3

    override val statusIncorrectState: Byte
        get() = 4

    override val commandGetFirmwareVersion: Short
        get() = 52

    override val commandGetChargerConnectionStatus: Short
        get() = 51

    override val commandGetSerialNumber: Short
        get() = 53

    override val commandGetAudioPromptLanguage: Short
        get() = 52

    /**
     * Always false, so this vendor reports that no speech notification needs to be sent.
     */
    override fun sendSpeechNotification() = false

    /**
     * Default is -1, outside the 0 to 4 range of the named presets, so it cannot collide with
     * Neutral through Warm.
     */
    override val eqSettingDefault: Byte
        get() = -1

    override val eqSettingNeutral: Byte
        get() = 0x0

    override val eqSettingBright: Byte
        get() = 1

    override val eqSettingEnergy: Byte
        get() = 2

    override val eqSettingVocal: Byte
        get() = 3

    override val eqSettingWarm: Byte
        get() = 4
}
