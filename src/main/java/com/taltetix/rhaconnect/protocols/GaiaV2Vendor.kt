/*
 * Supplies fixed values for every ProtocolInterface member: the service and characteristic UUIDs,
 * 16-bit command codes, status, bit-field and notification bytes, equalizer band limits and an
 * onboarding activity class. Each member is a custom getter with no backing field, so the class
 * holds no state, each read builds its value again, and no call order applies. commandNoOp,
 * eqVendorID, rhaVendorID and qualcommVendorID read the companion constants and convert them to
 * Short. Several getters here return -1 where GaiaV3Vendor returns a code, and the reverse also
 * happens.
 */
package com.taltetix.rhaconnect.protocols

import androidx.appcompat.app.AppCompatActivity
import com.taltetix.rhaconnect.activities.KelvinFindMyHeadphoneOnboardingActivity
import java.util.UUID

class GaiaV2Vendor: ProtocolInterface {
    /**
     * The four UUID strings differ only in the last digit of the first group, which runs 1100 to
     * 1103 across service, command, response and data. Because the getter has no backing field,
     * UUID.fromString parses the string again on every access.
     */
    override val gattServiceUUID: UUID get() {
        return UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5")
    }

    override val commandCharacteristicUUID: UUID get() {
        return UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5")
    }

    override val responseCharacteristicUUID: UUID get() {
        return UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5")
    }

    override val dataCharacteristicUUID: UUID get() {
        return UUID.fromString("00001103-d102-11e1-9b23-00025b00a5a5")
    }

    override val protocolVersionMajor: Byte get() {
        return 2
    }

    override val protocolVersionMinor: Byte get() {
        return 5
    }

    override val protocolVersionHighestSupported: Byte get() {
        return 1
    }

    /**
     * True here goes with the five bands below returning real frequencies, gain limits and Q
     * values; GaiaV3Vendor returns false and -1 for all of them.
     */
    override val isCustomEQSupported: Boolean get() {
        return true
    }

    /**
     * COMMAND_NO_OPERATION is 1792, so this yields the Short 0x0700.
     */
    override val commandNoOp: Short get() {
        return COMMAND_NO_OPERATION.toShort()
    }

    override val commandProductRename: Short get() {
        return 0x0001
    }

    /**
     * Most set/get pairs in this class are adjacent codes with the get one higher, e.g. 0x001a
     * here and 0x001b below.
     */
    override val commandSetAutoPowerOffMode: Short get() {
        return 0x001a
    }

    override val commandGetAutoPowerOffMode: Short get() {
        return 0x001b
    }

    override val commandSetSpeechFilter: Short get() {
        return 0x0008
    }

    override val commandGetSpeechFilter: Short get() {
        return 0x0009
    }

    override val commandSetHearThroughState: Short get() {
        return 0x000b
    }

    override val commandGetHearThroughState: Short get() {
        return 0x000c
    }

    override val commandSetAncState: Short get() {
        return 0x0002
    }

    override val commandGetAncState: Short get() {
        return 0x0003
    }

    override val commandSetAmbientState: Short get() {
        return 0x0004
    }

    override val commandGetAmbientState: Short get() {
        return 0x0005
    }

    override val commandSetAmbientLevel: Short get() {
        return 0x0006
    }

    override val commandGetAmbientLevel: Short get() {
        return 0x0007
    }

    override val commandResetAncFeatures: Short get() {
        return 0x0010
    }

    /**
     * Customisation runs the other way round: get is 0x0011 and set is 0x0012.
     */
    override val commandGetCustomisation: Short get() {
        return 0x0011
    }

    override val commandSetCustomisation: Short get() {
        return 0x0012
    }

    override val commandGetAncFeatures: Short get() {
        return 0x0015
    }

    override val commandSetAncLevel: Short get() {
        return 0x0013
    }

    override val commandGetAncLevel: Short get() {
        return 0x0014
    }

    /**
     * Reads VENDOR_QUALCOMM, so eqVendorID equals qualcommVendorID (10) in this class.
     */
    override val eqVendorID: Short get() {
        return VENDOR_QUALCOMM.toShort()
    }

    override val commandSetCinemaState: Short get() {
        return 0x0016
    }

    override val commandGetCinemaState: Short get() {
        return 0x0017
    }

    override val commandSetSmartAssistantState: Short get() {
        return 0x001d
    }

    override val commandGetSmartAssistantState: Short get() {
        return 0x001e
    }

    override val commandSetGamingState: Short get() {
        return 0x0018
    }

    override val commandGetGamingState: Short get() {
        return 0x0019
    }

    /**
     * The equalizer codes sit in the 0x02xx block, and each get code is its set code plus 0x0080:
     * 0x0214 becomes 0x0294, 0x021a becomes 0x029a, and 0x0220 becomes 0x02a0. The toggle at
     * 0x0221 has no matching get.
     */
    override val commandSetEQ: Short get() {
        return 0x0214
    }

    override val commandToggleEQControl: Short get() {
        return 0x0221
    }

    override val commandGetEQ: Short get() {
        return 0x0294
    }

    override val commandSetUserEQParameter: Short get() {
        return 0x021a
    }

    override val commandGetUserEQParameter: Short get() {
        return 0x029a
    }

    override val commandSetUserEQControl: Short get() {
        return 0x0220
    }

    override val commandGetUserEQControl: Short get() {
        return 0x02a0
    }

    override val commandSetAutomaticWearDetectionState: Short get() {
        return 0x0021
    }

    override val commandGetAutomaticWearDetectionState: Short get() {
        return 0x0022
    }

    override val commandGetMasterSlaveStatus: Short get() {
        return 0x0023
    }

    override val commandGetBatteryLevel: Short get() {
        return 0x0024
    }

    override val commandEnableDisableSlaveShareMe: Short get() {
        return 0x0026
    }

    override val commandGetPlayPauseStatus: Short get() {
        return 0x0027
    }

    override val commandEnableDisableMasterShareMe: Short get() {
        return 0x0025
    }

    override val commandShareMeStatus: Short get() {
        return 0x0028
    }

    override val commandSetSpeechLevel: Short get() {
        return 0x001f
    }

    override val commandGetSpeechLevel: Short get() {
        return 0x0020
    }

    /**
     * 0x0300 is the largest code here, and every positive code in this class lies inside
     * COMMAND_MASK 0x7FFF, so masking leaves it unchanged: 0x0300 and 0x7FFF = 0x0300.
     */
    override val commandGetProtocolVersion: Short get() {
        return 0x0300
    }

    override val commandGetAudioControl: Short get() {
        return 0x021f
    }

    /**
     * As a Short, -1 has the bit pattern 0xFFFF. That sets the ACKNOWLEDGMENT_MASK bit and masks
     * to 0x7FFF, so it equals none of the positive codes. Serial number, find-me and charger
     * status return the same value.
     */
    override val commandGetFirmwareVersion: Short get() {
        return -1
    }

    override val commandGetSerialNumber: Short get() {
        return -1
    }

    override val commandFindMe: Short get() {
        return -1
    }

    /**
     * The five bands share the gain range -36.0 to 12.0 (a span of 48) and Q 1.5. They differ only
     * in frequency, which rises by about four times per step: 60, 230, 910, 3600, 14000 (910 / 230
     * ≈ 3.96).
     */
    override val band1Frequency: Int get() {
        return 60
    }

    override val band1MinGain: Float get() {
        return -36.0f
    }

    override val band1MaxGain: Float get() {
        return 12.0f
    }

    override val band1Q: Float get() {
        return 1.5f
    }

    override val band2Frequency: Int get() {
        return 230
    }

    override val band2MinGain: Float get() {
        return -36.0f
    }

    override val band2MaxGain: Float get() {
        return 12.0f
    }

    override val band2Q: Float get() {
        return 1.5f
    }

    override val band3Frequency: Int get() {
        return 910
    }

    override val band3MinGain: Float get() {
        return -36.0f
    }

    override val band3MaxGain: Float get() {
        return 12.0f
    }

    override val band3Q: Float get() {
        return 1.5f
    }

    override val band4Frequency: Int get() {
        return 3600
    }

    override val band4MinGain: Float get() {
        return -36.0f
    }

    override val band4MaxGain: Float get() {
        return 12.0f
    }

    override val band4Q: Float get() {
        return 1.5f
    }

    override val band5Frequency: Int get() {
        return 14000
    }

    override val band5MinGain: Float get() {
        return -36.0f
    }

    override val band5MaxGain: Float get() {
        return 12.0f
    }

    override val band5Q: Float get() {
        return 1.5f
    }

    override val statusSuccess: Byte get() {
        return 0x00
    }

    override val statusNotSupported: Byte get() {
        return 0x01
    }

    override val statusInvalidParameter: Byte get() {
        return 0x02
    }

    override val statusInsufficientResources: Byte get() {
        return 0x03
    }

    override val statusIncorrectState: Byte get() {
        return 0x04
    }

    /**
     * QA, Env, Speech and AncOn are 1, 2, 4 and 8, each its own bit, so any mix gives a distinct
     * value. For example, QA with Speech is 1 or 4 = 5. AncOff is 0 and adds no bit.
     */
    override val bitFieldQA: Byte get() {
        return 1
    }

    override val bitFieldEnv: Byte get() {
        return 2
    }

    override val bitFieldSpeech: Byte get() {
        return 4
    }

    override val bitFieldAncOn: Byte get() {
        return 8
    }

    override val bitFieldAncOff: Byte get() {
        return 0
    }

    /**
     * 255 is out of range for a signed Kotlin Byte, so toByte() wraps it to -1 (0xFF), which has
     * all eight bits set.
     */
    override val bitFieldNoSetting: Byte get() {
        return 255.toByte()
    }

    override val notificationSpeech: Byte get() {
        return 65
    }

    override val notificationEnv: Byte get() {
        return 66
    }

    override val notificationQA: Byte get() {
        return 67
    }

    override val notificationANC: Byte get() {
        return 64
    }

    /**
     * The presets take 0 to 3 here and warm takes 4 further down; eqSettingDefault is 0xFF, which
     * is -1 as a Byte.
     */
    override val eqSettingNeutral: Byte get() {
        return 0
    }

    override val eqSettingBright: Byte get() {
        return 1
    }

    override val eqSettingEnergy: Byte get() {
        return 2
    }

    override val eqSettingVocal: Byte get() {
        return 3
    }

    override val getFindMeToneNone: Byte get() {
        return 0
    }

    override val getFindMeToneHigh: Byte get() {
        return 1
    }

    override val customisationPayloadSize: Byte get() {
        return 8
    }

    override val eqSettingWarm: Byte get() {
        return 4
    }

    /**
     * These audio control bytes fall between 0x41 and 0x4C, except microphone unmute, which is
     * 0xFF (-1 as a Byte), the same byte as eqSettingDefault.
     */
    override val audioVolumeUp: Byte get() {
        return 0x41
    }

    override val audioVolumeDown: Byte get() {
        return 0x42
    }

    override val audioPlay: Byte get() {
        return 0x44
    }

    override val audioStop: Byte get() {
        return 0x45
    }

    override val audioPause: Byte get() {
        return 0x46
    }

    override val audioSkipForward: Byte get() {
        return 0x4B
    }

    override val audioSkipBackward: Byte get() {
        return 0x4C
    }

    override val audioMicrophoneMute: Byte get() {
        return 0x43
    }

    override val audioMicrophoneUnmute: Byte get() {
        return 0xFF.toByte()
    }

    override val notificationBattery: Byte get() {
        return 0x44
    }

    override val notificationMasterSlave: Byte get() {
        return 0x45
    }

    override val notificationPlayPause: Byte get() {
        return 0x46;
    }

    override val eqSettingDefault: Byte get() {
        return 0xFF.toByte()
    }

    override val commandGetAudioPromptLanguage: Short get() {
        return 0x0034
    }

    override val commandGetChargerConnectionStatus: Short get() {
        return -1
    }

    override val otaProgressMultiplicationFactor: Int get() {
        return 1
    }

    override val otaVoicePromptProgressMultiplicationFactor: Int get() {
        return 1
    }

    override fun sendSpeechNotification(): Boolean {
        return true
    }

    override val rhaVendorID: Short get() {
        return VENDOR_RHA.toShort()
    }

    override val qualcommVendorID: Short get() {
        return VENDOR_QUALCOMM.toShort()
    }

    override val findMyHeadphonesOnboardingActivity: Class<out AppCompatActivity> get() {
        return KelvinFindMyHeadphoneOnboardingActivity::class.java
    }

    /**
     * The two masks are complements over 16 bits: 0x8000 picks the top bit and 0x7FFF the lower
     * 15. For 0x8214 they give 0x8000 and 0x0214, which is commandSetEQ.
     */
    companion object {
        const val ACKNOWLEDGMENT_MASK: Int = 0x8000

        const val COMMAND_MASK: Int = 0x7FFF

        const val COMMAND_NO_OPERATION: Int = 1792 // 0x700

        const val GAIA_NOT_SUPPORTED: Byte = 1

        const val GAIA_SUCCESS: Byte = 0

        /**
         * Both vendor constants fit in a Short (1636 is 0x0664), so toShort() in the getters keeps
         * their values unchanged.
         */
        const val VENDOR_QUALCOMM: Int = 10

        const val VENDOR_RHA: Int = 1636
    }
}
