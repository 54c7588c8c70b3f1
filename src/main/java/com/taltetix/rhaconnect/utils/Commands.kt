/*
 * Holds the command codes, notification codes, bit-field values and EQ preset values that the app
 * exchanges with a connected device, together with fixed constants for bud roles, button settings
 * and gesture slots. The mutable values all start at 0 and are filled only by initCommands, which
 * copies each one from DeviceData.protocolInterface as an Int. initCommands must run after
 * DeviceData.protocolInterface refers to the current device's protocol and before any of these
 * vars are read, or readers get 0. It also allocates DeviceData.customisationSettings, so that
 * array's length follows the protocol's payload size.
 */
package com.taltetix.rhaconnect.utils

import com.taltetix.rhaconnect.devices.DeviceData

// command values are read from the current device's protocol when initCommands is called
object Commands {
    /**
     * Declared const, so it is fixed at compile time, is the same for every device, and is not
     * touched by initCommands.
     */
    const val DEBUG_MAP_NOTIFICATION: Int = 0x60

    /**
     * Every var from here to AUDIO_SKIP_BACKWARD reads 0 until initCommands assigns it, and keeps
     * that value until initCommands runs again.
     */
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

    /**
     * The bit-field values come from the protocol's bitField* properties rather than being fixed,
     * so they can differ between devices.
     */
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
    /**
     * EQ preset values are likewise taken from the protocol's eqSetting* properties and only hold
     * real values after initCommands.
     */
    var EQ_NEUTRAL: Int = 0
    var EQ_WARM: Int = 0
    var EQ_BRIGHT: Int = 0
    var EQ_VOCAL: Int = 0
    var EQ_ENERGY: Int = 0
    var EQ_DEFAULT: Int = 0

    var CUSTOM_GET: Int = 0
    var CUSTOM_SET: Int = 0
    /**
     * Sets the length of DeviceData.customisationSettings when initCommands allocates it; a
     * protocol size of 0 gives an empty array.
     */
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

    /**
     * SLAVE and MASTER reuse 0 and 1, as do LEFT_MASTER and RIGHT_MASTER and the two
     * slave-connection values, so a byte can only be read as one of these pairs from the field it
     * came from.
     */
    const val SLAVE: Byte = 0
    const val MASTER: Byte = 1
    const val LEFT_MASTER: Byte = 0
    const val RIGHT_MASTER: Byte = 1
    const val SLAVE_NOT_CONNECTED: Byte = 0
    const val SLAVE_CONNECTED: Byte = 1
    /**
     * NOT_PRESENT and BUD_SETTING_DISABLE are both -1, the byte with all bits set (0xFF).
     */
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
    /**
     * The button-setting values run 1 through 9 and then jump to 16, so a loop over 1..9 never
     * reaches this one.
     */
    const val BUD_SETTING_MOVIE_MODE: Byte = 16
    /**
     * Shares the value 0 with SLAVE and MODE_OFF, but no other BUD_SETTING value uses 0.
     */
    const val BUD_SETTING_ANC_AMBIENT: Byte = 0
    /**
     * 0x80 is the Int 128, which is outside Byte's range of -128..127, so toByte() wraps it to
     * -128; it stays a compile-time constant and differs from every other BUD_SETTING value.
     */
    const val BUD_SETTING_DO_NOT_CHANGE: Byte = 0x80.toByte()
    /**
     * Gesture slots come in left/right pairs: even indices are left, odd are right, and the pair
     * number selects swipe, 1 tap, 2 taps or 3 taps. For example, right double tap is 2 * 2 + 1 =
     * 5.
     */
    const val INDEX_LEFT_SWIPE: Int = 0
    const val INDEX_RIGHT_SWIPE: Int = 1
    const val INDEX_LEFT_1TAP: Int = 2
    const val INDEX_RIGHT_1TAP: Int = 3
    const val INDEX_LEFT_2TAP: Int = 4
    const val INDEX_RIGHT_2TAP: Int = 5
    const val INDEX_LEFT_3TAP: Int = 6
    const val INDEX_RIGHT_3TAP: Int = 7

    /**
     * MODE_ON/MODE_OFF and ENHANCEMENT_ON/ENHANCEMENT_OFF hold the same 1 and 0, once as Byte and
     * once as Int, so callers can use whichever type their call needs without converting.
     */
    const val MODE_ON: Byte = 1
    const val MODE_OFF: Byte = 0
    const val ENHANCEMENT_ON: Int = 1
    const val ENHANCEMENT_OFF: Int = 0

    /**
     * Reads every protocol property through DeviceData.protocolInterface in turn and widens it
     * with toInt(). If a property is a signed Byte, any value at or above 0x80 becomes negative,
     * for example 0x90 becomes -112. Calling this again, such as for another device, overwrites
     * all values and replaces customisationSettings.
     */
    fun initCommands() {

        ANC_SWITCH = DeviceData.protocolInterface.commandSetAncState.toInt()
        ANC_STATUS = DeviceData.protocolInterface.commandGetAncState.toInt()
        ANC_SET_AMBIENT_MODE_STATUS = DeviceData.protocolInterface.commandSetAmbientState.toInt()
        ANC_GET_AMBIENT_MODE_STATUS = DeviceData.protocolInterface.commandGetAmbientState.toInt()
        ANC_SET_AMBIENT_MODE_LEVEL = DeviceData.protocolInterface.commandSetAmbientLevel.toInt()
        ANC_GET_AMBIENT_MODE_LEVEL = DeviceData.protocolInterface.commandGetAmbientLevel.toInt()
        ANC_SET_SPEECH_MODE = DeviceData.protocolInterface.commandSetSpeechFilter.toInt()
        ANC_GET_SPEECH_MODE = DeviceData.protocolInterface.commandGetSpeechFilter.toInt()
        ANC_SET_QA_MODE = DeviceData.protocolInterface.commandSetHearThroughState.toInt()
        ANC_GET_QA_MODE = DeviceData.protocolInterface.commandGetHearThroughState.toInt()
        ANC_ALL_OFF = DeviceData.protocolInterface.commandResetAncFeatures.toInt()
        ANC_GET_ALL = DeviceData.protocolInterface.commandGetAncFeatures.toInt()
        ANC_SET_ANC_MODE_LEVEL = DeviceData.protocolInterface.commandSetAncLevel.toInt()
        ANC_GET_ANC_MODE_LEVEL = DeviceData.protocolInterface.commandGetAncLevel.toInt()
        ANC_SET_SPEECH_MODE_LEVEL = DeviceData.protocolInterface.commandSetSpeechLevel.toInt()
        ANC_GET_SPEECH_MODE_LEVEL = DeviceData.protocolInterface.commandGetSpeechLevel.toInt()

        // Notification codes are kept apart from the command codes above, even though both come
        // from the same protocol object.
        NOTIFICATION_ANC = DeviceData.protocolInterface.notificationANC.toInt()
        NOTIFICATION_SPEECH = DeviceData.protocolInterface.notificationSpeech.toInt()
        NOTIFICATION_ENV = DeviceData.protocolInterface.notificationEnv.toInt()
        NOTIFICATION_QA = DeviceData.protocolInterface.notificationQA.toInt()
        NOTIFICATION_PLAY_PAUSE = DeviceData.protocolInterface.notificationPlayPause.toInt()

        ANC_BIT_FIELD_ANC_OFF = DeviceData.protocolInterface.bitFieldAncOff.toInt()
        ANC_BIT_FIELD_ANC_ON = DeviceData.protocolInterface.bitFieldAncOn.toInt()
        ANC_BIT_FIELD_SPEECH = DeviceData.protocolInterface.bitFieldSpeech.toInt()
        ANC_BIT_FIELD_ENV = DeviceData.protocolInterface.bitFieldEnv.toInt()
        ANC_BIT_FIELD_QA = DeviceData.protocolInterface.bitFieldQA.toInt()
        ANC_NO_SETTING = DeviceData.protocolInterface.bitFieldNoSetting.toInt()

        NOTIFICATION_BATTERY = DeviceData.protocolInterface.notificationBattery.toInt()
        NOTIFICATION_MASTER_SLAVE_STATUS_CHANGE = DeviceData.protocolInterface.notificationMasterSlave.toInt()

        COMMAND_SET_EQ_CONTROL = DeviceData.protocolInterface.commandSetEQ.toInt()
        COMMAND_GET_EQ_CONTROL = DeviceData.protocolInterface.commandGetEQ.toInt()
        COMMAND_SET_USER_EQ_PARAMETER = DeviceData.protocolInterface.commandSetUserEQParameter.toInt()
        COMMAND_GET_USER_EQ_PARAMETER = DeviceData.protocolInterface.commandGetUserEQParameter.toInt()
        EQ_NEUTRAL = DeviceData.protocolInterface.eqSettingNeutral.toInt()
        EQ_WARM = DeviceData.protocolInterface.eqSettingWarm.toInt()
        EQ_BRIGHT = DeviceData.protocolInterface.eqSettingBright.toInt()
        EQ_VOCAL = DeviceData.protocolInterface.eqSettingVocal.toInt()
        EQ_ENERGY = DeviceData.protocolInterface.eqSettingEnergy.toInt()
        EQ_DEFAULT = DeviceData.protocolInterface.eqSettingDefault.toInt()

        CUSTOM_GET = DeviceData.protocolInterface.commandGetCustomisation.toInt()
        CUSTOM_SET = DeviceData.protocolInterface.commandSetCustomisation.toInt()
        BUD_CUSTOMIZATION_PAYLOAD_SIZE = DeviceData.protocolInterface.customisationPayloadSize.toInt()

        COMMAND_READ_BATTERY_LEVELS = DeviceData.protocolInterface.commandGetBatteryLevel.toInt()
        COMMAND_READ_MASTER_SLAVE_STATUS = DeviceData.protocolInterface.commandGetMasterSlaveStatus.toInt()

        COMMAND_SET_ASSISTANT = DeviceData.protocolInterface.commandSetSmartAssistantState.toInt()
        COMMAND_GET_ASSISTANT = DeviceData.protocolInterface.commandGetSmartAssistantState.toInt()
        COMMAND_SET_WEAR_DETECTION = DeviceData.protocolInterface.commandSetAutomaticWearDetectionState.toInt()
        COMMAND_GET_WEAR_DETECTION = DeviceData.protocolInterface.commandGetAutomaticWearDetectionState.toInt()
        COMMAND_SET_AUTO_TIMER = DeviceData.protocolInterface.commandSetAutoPowerOffMode.toInt()
        COMMAND_GET_AUTO_TIMER = DeviceData.protocolInterface.commandGetAutoPowerOffMode.toInt()
        COMMAND_SET_CINEMA = DeviceData.protocolInterface.commandSetCinemaState.toInt()
        COMMAND_GET_CINEMA = DeviceData.protocolInterface.commandGetCinemaState.toInt()
        COMMAND_GET_FIRMWARE_VERSION = DeviceData.protocolInterface.commandGetFirmwareVersion.toInt()
        COMMAND_GET_SERIAL_NUMBER = DeviceData.protocolInterface.commandGetSerialNumber.toInt()
        COMMAND_GET_VOICE_PROMPT_LANGUAGE = DeviceData.protocolInterface.commandGetAudioPromptLanguage.toInt()

        COMMAND_SET_GAMING = DeviceData.protocolInterface.commandSetGamingState.toInt()
        COMMAND_GET_GAMING = DeviceData.protocolInterface.commandGetGamingState.toInt()

        // This code is separate from the AUDIO_* action values below, which are filled from the
        // protocol's audio* properties.
        AUDIO_GET_COMMAND =
            DeviceData.protocolInterface.commandGetAudioControl.toInt()

        AUDIO_VOLUME_UP = DeviceData.protocolInterface.audioVolumeUp.toInt()
        AUDIO_VOLUME_DOWN = DeviceData.protocolInterface.audioVolumeDown.toInt()
        AUDIO_PLAY = DeviceData.protocolInterface.audioPlay.toInt()
        AUDIO_PAUSE = DeviceData.protocolInterface.audioPause.toInt()
        AUDIO_MUTE_MIC = DeviceData.protocolInterface.audioMicrophoneMute.toInt()
        AUDIO_UNMUTE_MIC = DeviceData.protocolInterface.audioMicrophoneUnmute.toInt()
        AUDIO_SKIP_FORWARD = DeviceData.protocolInterface.audioSkipForward.toInt()
        AUDIO_SKIP_BACKWARD = DeviceData.protocolInterface.audioSkipBackward.toInt()

        // Runs last because it needs BUD_CUSTOMIZATION_PAYLOAD_SIZE, which is assigned above.
        // ByteArray starts zero-filled, so any earlier customisation bytes are dropped, and a
        // negative size would throw NegativeArraySizeException.
        DeviceData.customisationSettings = ByteArray(BUD_CUSTOMIZATION_PAYLOAD_SIZE)
    }

}
