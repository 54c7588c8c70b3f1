package com.taltetix.rhaconnect.protocols

import androidx.appcompat.app.AppCompatActivity
import com.taltetix.rhaconnect.find.FindMyHeadphonesOnboardingActivity
import java.util.UUID

class GaiaV3Vendor: ProtocolInterface {
    override fun getGattServiceUUID(): UUID {
        return UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5")
    }

    override fun getCommandCharacteristicUUID(): UUID {
        return UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5")
    }

    override fun getResponseCharacteristicUUID(): UUID {
        return UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5")
    }

    override fun getDataCharacteristicUUID(): UUID {
        return UUID.fromString("00001103-d102-11e1-9b23-00025b00a5a5")
    }

    override fun getProtocolVersionMajor(): Byte {
        return 2
    }

    override fun getProtocolVersionMinor(): Byte {
        return 5
    }

    override fun getProtocolVersionHighestSupported(): Byte {
        return 1
    }

    override fun isCustomEQSupported(): Boolean {
        return false
    }

    override fun getCommandNoOp(): Short {
        return 0x0100
    }

    override fun getCommandProductRename(): Short {
        return 0x0001
    }

    override fun getCommandSetAutoPowerOffMode(): Short {
        return 0x001a
    }

    override fun getCommandGetAutoPowerOffMode(): Short {
        return 0x001b
    }

    override fun getCommandSetSpeechFilter(): Short {
        return 0x0008
    }

    override fun getCommandGetSpeechFilter(): Short {
        return 0x0009
    }

    override fun getCommandSetHearThroughState(): Short {
        return 0x000b
    }

    override fun getCommandGetHearThroughState(): Short {
        return 0x000c
    }

    override fun getCommandSetAncState(): Short {
        return 0x0002
    }

    override fun getCommandGetAncState(): Short {
        return 0x0003
    }

    override fun getCommandSetAmbientState(): Short {
        return 0x0004
    }

    override fun getCommandGetAmbientState(): Short {
        return 0x0005
    }

    override fun getCommandSetAmbientLevel(): Short {
        return 0x0006
    }

    override fun getCommandGetAmbientLevel(): Short {
        return 0x0007
    }

    override fun getCommandResetAncFeatures(): Short {
        return 0x0010
    }

    override fun getCommandGetCustomisation(): Short {
        return 0x0011
    }

    override fun getCommandSetCustomisation(): Short {
        return 0x0012
    }

    override fun getCommandGetAncFeatures(): Short {
        return 0x0015
    }

    override fun getCommandSetAncLevel(): Short {
        return 0x0013
    }

    override fun getCommandGetAncLevel(): Short {
        return 0x0014
    }

    override fun getEQVendorID(): Short {
        return VENDOR_RHA.toShort()
    }

    override fun getCommandSetCinemaState(): Short {
        return 0x0016
    }

    override fun getCommandGetCinemaState(): Short {
        return 0x0017
    }

    override fun getCommandSetSmartAssistantState(): Short {
        return 0x001d
    }

    override fun getCommandGetSmartAssistantState(): Short {
        return 0x001e
    }

    override fun getCommandSetGamingState(): Short {
        return 0x0018
    }

    override fun getCommandGetGamingState(): Short {
        return 0x0019
    }

    override fun getCommandSetEQ(): Short {
        return 0x0201
    }

    override fun getCommandToggleEQControl(): Short {
        return -1
    }

    override fun getCommandGetEQ(): Short {
        return 0x0202
    }

    override fun getCommandSetUserEQParameter(): Short {
        return -1
    }

    override fun getCommandGetUserEQParameter(): Short {
        return -1
    }

    override fun getCommandSetUserEQControl(): Short {
        return -1
    }

    override fun getCommandGetUserEQControl(): Short {
        return -1
    }

    override fun getCommandSetAutomaticWearDetectionState(): Short {
        return 0x0021
    }

    override fun getCommandGetAutomaticWearDetectionState(): Short {
        return 0x0022
    }

    override fun getCommandGetMasterSlaveStatus(): Short {
        return 0x0023
    }

    override fun getCommandGetBatteryLevel(): Short {
        return 0x0024
    }

    override fun getCommandEnableDisableSlaveShareMe(): Short {
        return 0x0026
    }

    override fun getCommandGetPlayPauseStatus(): Short {
        return 0x0027
    }

    override fun getCommandEnableDisableMasterShareMe(): Short {
        return 0x0025
    }

    override fun getCommandShareMeStatus(): Short {
        return 0x0028
    }

    override fun getCommandSetSpeechLevel(): Short {
        return 0x001f
    }

    override fun getCommandGetSpeechLevel(): Short {
        return 0x0020
    }

    override fun getCommandGetProtocolVersion(): Short {
        return 0x0300
    }

    override fun getCommandGetAudioControl(): Short {
        return 0x0200
    }

    override fun getCommandGetFirmwareVersion(): Short {
        return 0x0030
    }

    override fun getCommandGetSerialNumber(): Short {
        return 0x0031
    }

    override fun getCommandFindMe(): Short {
        return 0x0032
    }

    override fun getBand1Frequency(): Int {
        return -1
    }

    override fun getBand1MinGain(): Float {
        return -1f
    }

    override fun getBand1MaxGain(): Float {
        return -1f
    }

    override fun getBand1Q(): Float {
        return -1f
    }

    override fun getBand2Frequency(): Int {
        return -1
    }

    override fun getBand2MinGain(): Float {
        return -1f
    }

    override fun getBand2MaxGain(): Float {
        return -1f
    }

    override fun getBand2Q(): Float {
        return -1f
    }

    override fun getBand3Frequency(): Int {
        return -1
    }

    override fun getBand3MinGain(): Float {
        return -1f
    }

    override fun getBand3MaxGain(): Float {
        return -1f
    }

    override fun getBand3Q(): Float {
        return -1f
    }

    override fun getBand4Frequency(): Int {
       return -1
    }

    override fun getBand4MinGain(): Float {
        return -1f
    }

    override fun getBand4MaxGain(): Float {
        return -1f
    }

    override fun getBand4Q(): Float {
        return -1f
    }

    override fun getBand5Frequency(): Int {
        return -1
    }

    override fun getBand5MinGain(): Float {
        return -1f
    }

    override fun getBand5MaxGain(): Float {
        return -1f
    }

    override fun getBand5Q(): Float {
        return -1f
    }

    override fun getStatusSuccess(): Byte {
        return 0x00
    }

    override fun getStatusNotSupported(): Byte {
        return 0x01
    }

    override fun getStatusInvalidParameter(): Byte {
        return 0x02
    }

    override fun getStatusInsufficientResources(): Byte {
        return 0x03
    }

    override fun getStatusIncorrectState(): Byte {
        return 0x04
    }

    override fun getBitFieldQA(): Byte {
        return 1
    }

    override fun getBitFieldEnv(): Byte {
        return 2
    }

    override fun getBitFieldSpeech(): Byte {
        return 4
    }

    override fun getBitFieldAncOn(): Byte {
        return 8
    }

    override fun getBitFieldAncOff(): Byte {
        return 0
    }

    override fun getBitFieldNoSetting(): Byte {
        return 0xFF.toByte()
    }

    override fun getNotificationSpeech(): Byte {
        return 0x41
    }

    override fun getNotificationEnv(): Byte {
        return 0x42
    }

    override fun getNotificationQA(): Byte {
        return 0x43
    }

    override fun getNotificationANC(): Byte {
        return 0x40
    }

    override fun getEQSettingNeutral(): Byte {
        return 0x00
    }

    override fun getEQSettingBright(): Byte {
        return 0x01
    }

    override fun getEQSettingEnergy(): Byte {
        return 0x02
    }

    override fun getEQSettingVocal(): Byte {
        return 0x03
    }

    override fun getGetFindMeToneNone(): Byte {
        return 0x00
    }

    override fun getGetFindMeToneHigh(): Byte {
        return 0x01
    }

    override fun getCustomisationPayloadSize(): Byte {
        return 0x08
    }

    override fun getEQSettingWarm(): Byte {
        return 0x04
    }

    override fun getAudioVolumeUp(): Byte {
        return 0x01
    }

    override fun getAudioVolumeDown(): Byte {
        return 0x02
    }

    override fun getAudioPlay(): Byte {
        return 0x03
    }

    override fun getAudioStop(): Byte {
        return 0x05
    }

    override fun getAudioPause(): Byte {
        return 0x04
    }

    override fun getAudioSkipForward(): Byte {
        return 0x08
    }

    override fun getAudioSkipBackward(): Byte {
        return 0x09
    }

    override fun getAudioMicrophoneMute(): Byte {
        return 0x06
    }

    override fun getAudioMicrophoneUnmute(): Byte {
        return 0x07
    }

    override fun getNotificationBattery(): Byte {
        return 0x44
    }

    override fun getNotificationMasterSlave(): Byte {
        return 0x45
    }

    override fun getNotificationPlayPause(): Byte {
        return 0x46;
    }

    override fun getEQSettingDefault(): Byte {
        return 0xFF.toByte()
    }

    override fun getCommandGetAudioPromptLanguage(): Short {
        return 0x0034
    }

    override fun getCommandGetChargerConnectionStatus(): Short {
        return 0x0029
    }

    override fun getOtaProgressMultiplicationFactor(): Int {
        return 2
    }

    override fun getOtaVoicePromptProgressMultiplicationFactor(): Int {
        return 2
    }

    override fun sendSpeechNotification(): Boolean {
        return true
    }

    override fun getRhaVendorID(): Short {
        return VENDOR_RHA.toShort()
    }

    override fun getQualcommVendorID(): Short {
        return VENDOR_QUALCOMM.toShort()
    }

    override fun getFindMyHeadphonesOnboardingActivity(): Class<out AppCompatActivity> {
        return FindMyHeadphonesOnboardingActivity::class.java
    }

    companion object {
        const val ACKNOWLEDGMENT_MASK: Int = 0x8000

        const val COMMAND_MASK: Int = 0x7FFF

        const val GAIA_NOT_SUPPORTED: Byte = 1

        const val GAIA_SUCCESS: Byte = 0

        const val VENDOR_QUALCOMM: Int = 29 //0x1D

        const val VENDOR_RHA: Int = 1636
    }
}
