package com.taltetix.rhaconnect.utils

import com.taltetix.rhaconnect.devices.DeviceData

// command values are read from the current device's protocol when initCommands is called
object Commands {
    const val DEBUG_MAP_NOTIFICATION: Int = 0x60

    var ANC_SWITCH: Int = 0
    var ANC_STATUS: Int = 0
    var ANC_SET_AMBIENT_MODE_STATUS: Int = 0
    var ANC_GET_AMBIENT_MODE_STATUS: Int = 0
    var ANC_SET_AMBIENT_MODE_LEVEL: Int = 0
    var ANC_GET_AMBIENT_MODE_LEVEL: Int = 0
    var ANC_SET_SPEECH_MODE: Int = 0
    var ANC_GET_SPEECH_MODE: Int = 0
    var ANC_SET_QA_MODE: Int = 0
    var ANC_GET_QA_MODE: Int = 0
    var ANC_ALL_OFF: Int = 0
    var ANC_GET_ALL: Int = 0
    var ANC_SET_ANC_MODE_LEVEL: Int = 0
    var ANC_GET_ANC_MODE_LEVEL: Int = 0
    var ANC_SET_SPEECH_MODE_LEVEL: Int = 0
    var ANC_GET_SPEECH_MODE_LEVEL: Int = 0

    var NOTIFICATION_ANC: Int = 0
    var NOTIFICATION_SPEECH: Int = 0
    var NOTIFICATION_ENV: Int = 0
    var NOTIFICATION_QA: Int = 0
    var NOTIFICATION_PLAY_PAUSE: Int = 0

    var ANC_BIT_FIELD_ANC_OFF: Int = 0
    var ANC_BIT_FIELD_ANC_ON: Int = 0
    var ANC_BIT_FIELD_SPEECH: Int = 0
    var ANC_BIT_FIELD_ENV: Int = 0
    var ANC_BIT_FIELD_QA: Int = 0
    var ANC_NO_SETTING: Int = 0

    var NOTIFICATION_BATTERY: Int = 0
    var NOTIFICATION_MASTER_SLAVE_STATUS_CHANGE: Int = 0

    var COMMAND_SET_EQ_CONTROL: Int = 0
    var COMMAND_GET_EQ_CONTROL: Int = 0
    var COMMAND_SET_USER_EQ_PARAMETER: Int = 0
    var COMMAND_GET_USER_EQ_PARAMETER: Int = 0
    var EQ_NEUTRAL: Int = 0
    var EQ_WARM: Int = 0
    var EQ_BRIGHT: Int = 0
    var EQ_VOCAL: Int = 0
    var EQ_ENERGY: Int = 0
    var EQ_DEFAULT: Int = 0

    var CUSTOM_GET: Int = 0
    var CUSTOM_SET: Int = 0
    var BUD_CUSTOMIZATION_PAYLOAD_SIZE: Int = 0

    var COMMAND_READ_BATTERY_LEVELS: Int = 0
    var COMMAND_READ_MASTER_SLAVE_STATUS: Int = 0

    var COMMAND_SET_ASSISTANT: Int = 0
    var COMMAND_GET_ASSISTANT: Int = 0
    var COMMAND_SET_WEAR_DETECTION: Int = 0
    var COMMAND_GET_WEAR_DETECTION: Int = 0
    var COMMAND_SET_AUTO_TIMER: Int = 0
    var COMMAND_GET_AUTO_TIMER: Int = 0
    var COMMAND_SET_CINEMA: Int = 0
    var COMMAND_GET_CINEMA: Int = 0
    var COMMAND_GET_FIRMWARE_VERSION: Int = 0
    var COMMAND_GET_SERIAL_NUMBER: Int = 0
    var COMMAND_GET_VOICE_PROMPT_LANGUAGE: Int = 0

    var COMMAND_SET_GAMING: Int = 0
    var COMMAND_GET_GAMING: Int = 0

    var AUDIO_GET_COMMAND: Int = 0

    var AUDIO_VOLUME_UP: Int = 0
    var AUDIO_VOLUME_DOWN: Int = 0
    var AUDIO_PLAY: Int = 0
    var AUDIO_PAUSE: Int = 0
    var AUDIO_MUTE_MIC: Int = 0
    var AUDIO_UNMUTE_MIC: Int = 0
    var AUDIO_SKIP_FORWARD: Int = 0
    var AUDIO_SKIP_BACKWARD: Int = 0

    const val SLAVE: Byte = 0
    const val MASTER: Byte = 1
    const val LEFT_MASTER: Byte = 0
    const val RIGHT_MASTER: Byte = 1
    const val SLAVE_NOT_CONNECTED: Byte = 0
    const val SLAVE_CONNECTED: Byte = 1
    const val NOT_PRESENT: Byte = -1
    const val BUD_SETTING_DISABLE: Byte = -1
    const val BUD_SETTING_PLAY_PAUSE: Byte = 1
    const val BUD_SETTING_PLAY_PAUSE_WITH_AMBIENT: Byte = 2
    const val BUD_SETTING_VOLUME: Byte = 3
    const val BUD_SETTING_TRACK: Byte = 4
    const val BUD_SETTING_GOOGLE_NOTIFICATION: Byte = 5
    const val BUD_SETTING_STOP_GOOGLE_ASSISTANT: Byte = 6
    const val BUD_SETTING_BATTERY_LEVEL: Byte = 7
    const val BUD_SETTING_MUTE: Byte = 8
    const val BUD_SETTING_GAMING_MODE: Byte = 9
    const val BUD_SETTING_MOVIE_MODE: Byte = 16
    const val BUD_SETTING_ANC_AMBIENT: Byte = 0
    const val BUD_SETTING_DO_NOT_CHANGE: Byte = 0x80.toByte()
    const val INDEX_LEFT_SWIPE: Int = 0
    const val INDEX_RIGHT_SWIPE: Int = 1
    const val INDEX_LEFT_1TAP: Int = 2
    const val INDEX_RIGHT_1TAP: Int = 3
    const val INDEX_LEFT_2TAP: Int = 4
    const val INDEX_RIGHT_2TAP: Int = 5
    const val INDEX_LEFT_3TAP: Int = 6
    const val INDEX_RIGHT_3TAP: Int = 7

    const val MODE_ON: Byte = 1
    const val MODE_OFF: Byte = 0
    const val ENHANCEMENT_ON: Int = 1
    const val ENHANCEMENT_OFF: Int = 0

    fun initCommands() {

        ANC_SWITCH = DeviceData.protocolInterface.commandSetAncState
        ANC_STATUS = DeviceData.protocolInterface.commandGetAncState
        ANC_SET_AMBIENT_MODE_STATUS = DeviceData.protocolInterface.commandSetAmbientState
        ANC_GET_AMBIENT_MODE_STATUS = DeviceData.protocolInterface.commandGetAmbientState
        ANC_SET_AMBIENT_MODE_LEVEL = DeviceData.protocolInterface.commandSetAmbientLevel
        ANC_GET_AMBIENT_MODE_LEVEL = DeviceData.protocolInterface.commandGetAmbientLevel
        ANC_SET_SPEECH_MODE = DeviceData.protocolInterface.commandSetSpeechFilter
        ANC_GET_SPEECH_MODE = DeviceData.protocolInterface.commandGetSpeechFilter
        ANC_SET_QA_MODE = DeviceData.protocolInterface.commandSetHearThroughState
        ANC_GET_QA_MODE = DeviceData.protocolInterface.commandGetHearThroughState
        ANC_ALL_OFF = DeviceData.protocolInterface.commandResetAncFeatures
        ANC_GET_ALL = DeviceData.protocolInterface.commandGetAncFeatures
        ANC_SET_ANC_MODE_LEVEL = DeviceData.protocolInterface.commandSetAncLevel
        ANC_GET_ANC_MODE_LEVEL = DeviceData.protocolInterface.commandGetAncLevel
        ANC_SET_SPEECH_MODE_LEVEL = DeviceData.protocolInterface.commandSetSpeechLevel
        ANC_GET_SPEECH_MODE_LEVEL = DeviceData.protocolInterface.commandGetSpeechLevel

        NOTIFICATION_ANC = DeviceData.protocolInterface.notificationANC
        NOTIFICATION_SPEECH = DeviceData.protocolInterface.notificationSpeech
        NOTIFICATION_ENV = DeviceData.protocolInterface.notificationEnv
        NOTIFICATION_QA = DeviceData.protocolInterface.notificationQA
        NOTIFICATION_PLAY_PAUSE = DeviceData.protocolInterface.notificationPlayPause

        ANC_BIT_FIELD_ANC_OFF = DeviceData.protocolInterface.bitFieldAncOff
        ANC_BIT_FIELD_ANC_ON = DeviceData.protocolInterface.bitFieldAncOn
        ANC_BIT_FIELD_SPEECH = DeviceData.protocolInterface.bitFieldSpeech
        ANC_BIT_FIELD_ENV = DeviceData.protocolInterface.bitFieldEnv
        ANC_BIT_FIELD_QA = DeviceData.protocolInterface.bitFieldQA
        ANC_NO_SETTING = DeviceData.protocolInterface.bitFieldNoSetting

        NOTIFICATION_BATTERY = DeviceData.protocolInterface.notificationBattery
        NOTIFICATION_MASTER_SLAVE_STATUS_CHANGE = DeviceData.protocolInterface.notificationMasterSlave

        COMMAND_SET_EQ_CONTROL = DeviceData.protocolInterface.commandSetEQ
        COMMAND_GET_EQ_CONTROL = DeviceData.protocolInterface.commandGetEQ
        COMMAND_SET_USER_EQ_PARAMETER = DeviceData.protocolInterface.commandSetUserEQParameter
        COMMAND_GET_USER_EQ_PARAMETER = DeviceData.protocolInterface.commandGetUserEQParameter
        EQ_NEUTRAL = DeviceData.protocolInterface.eqSettingNeutral
        EQ_WARM = DeviceData.protocolInterface.eqSettingWarm
        EQ_BRIGHT = DeviceData.protocolInterface.eqSettingBright
        EQ_VOCAL = DeviceData.protocolInterface.eqSettingVocal
        EQ_ENERGY = DeviceData.protocolInterface.eqSettingEnergy
        EQ_DEFAULT = DeviceData.protocolInterface.eqSettingDefault

        CUSTOM_GET = DeviceData.protocolInterface.commandGetCustomisation
        CUSTOM_SET = DeviceData.protocolInterface.commandSetCustomisation
        BUD_CUSTOMIZATION_PAYLOAD_SIZE = DeviceData.protocolInterface.customisationPayloadSize

        COMMAND_READ_BATTERY_LEVELS = DeviceData.protocolInterface.commandGetBatteryLevel
        COMMAND_READ_MASTER_SLAVE_STATUS = DeviceData.protocolInterface.commandGetMasterSlaveStatus

        COMMAND_SET_ASSISTANT = DeviceData.protocolInterface.commandSetSmartAssistantState
        COMMAND_GET_ASSISTANT = DeviceData.protocolInterface.commandGetSmartAssistantState
        COMMAND_SET_WEAR_DETECTION = DeviceData.protocolInterface.commandSetAutomaticWearDetectionState
        COMMAND_GET_WEAR_DETECTION = DeviceData.protocolInterface.commandGetAutomaticWearDetectionState
        COMMAND_SET_AUTO_TIMER = DeviceData.protocolInterface.commandSetAutoPowerOffMode
        COMMAND_GET_AUTO_TIMER = DeviceData.protocolInterface.commandGetAutoPowerOffMode
        COMMAND_SET_CINEMA = DeviceData.protocolInterface.commandSetCinemaState
        COMMAND_GET_CINEMA = DeviceData.protocolInterface.commandGetCinemaState
        COMMAND_GET_FIRMWARE_VERSION = DeviceData.protocolInterface.commandGetFirmwareVersion
        COMMAND_GET_SERIAL_NUMBER = DeviceData.protocolInterface.commandGetSerialNumber
        COMMAND_GET_VOICE_PROMPT_LANGUAGE = DeviceData.protocolInterface.commandGetAudioPromptLanguage

        COMMAND_SET_GAMING = DeviceData.protocolInterface.commandSetGamingState
        COMMAND_GET_GAMING = DeviceData.protocolInterface.commandGetGamingState

        AUDIO_GET_COMMAND =
            DeviceData.protocolInterface.commandGetAudioControl

        AUDIO_VOLUME_UP = DeviceData.protocolInterface.audioVolumeUp
        AUDIO_VOLUME_DOWN = DeviceData.protocolInterface.audioVolumeDown
        AUDIO_PLAY = DeviceData.protocolInterface.audioPlay
        AUDIO_PAUSE = DeviceData.protocolInterface.audioPause
        AUDIO_MUTE_MIC = DeviceData.protocolInterface.audioMicrophoneMute
        AUDIO_UNMUTE_MIC = DeviceData.protocolInterface.audioMicrophoneUnmute
        AUDIO_SKIP_FORWARD = DeviceData.protocolInterface.audioSkipForward
        AUDIO_SKIP_BACKWARD = DeviceData.protocolInterface.audioSkipBackward

        DeviceData.customisationSettings = ByteArray(BUD_CUSTOMIZATION_PAYLOAD_SIZE)
    }

}
