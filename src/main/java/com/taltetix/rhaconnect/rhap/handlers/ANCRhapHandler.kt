/*
 * Connects the app's ANC controls to a headset over RHAP packets. Each send or get method either
 * passes a command to the ANCRhapManager or, for a mock device, updates local state directly.
 * Incoming packets go first to that manager and then through onNotificationGAIAPacket and
 * processAncData; unsolicited notifications arrive through onReceiveNotification. All mode and
 * level state lives in DeviceData, which other code shares: the cached preset and levels, and
 * lastSentCommandMap, whose pending entries under the keys ANC, ANC level, Env level and Speech
 * level decide whether a reply is applied or ignored. Applied results update the cache and reach
 * every registered listener, while sending, timeouts and follow-up level queries go through the
 * ProductInterface callback.
 */
package com.taltetix.rhaconnect.rhap.handlers

import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.ANCRhapManager
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapUtils
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket
import timber.log.Timber

/**
 * Serves as both the manager's listener and its RhapHandlerInterface, so the manager's receive,
 * removal, timeout and send events all pass through this object.
 */
class ANCRhapHandler(private val callback: ProductInterface): ANCRhapManager.RhapManagerListener, RhapHandlerInterface {
    /**
     * Tag passed to Tracking.logException when a packet has an error status or a payload of
     * unexpected length.
     */
    private val TAG = ANCRhapHandler::class.java.simpleName

    /**
     * Listener callbacks. The no-argument level methods report that a level set was acknowledged,
     * the Int versions deliver a level read back from the headset, and errorEnvLevel carries the
     * code chosen in handleError.
     */
    interface RhaANCRhapManagerListener : ANCRhapManager.RhapManagerListener {
        fun setAncLevel(level: Int)
        fun setAncLevel()
        fun setEnvironmentLevel()
        fun setAncOn()
        fun setAncOff()
        fun setSpeech()
        fun setEnvironment()
        fun setQA()
        fun setSpeechLevel(level: Int)
        fun setSpeechLevel()
        fun setEnvironmentLevel(level: Int)
        fun clearAll()
        fun errorEnvLevel(error: Int)
    }

    /**
     * Contract for ANC operations: Boolean results for sends and gets, cached preset and level
     * accessors, packet entry points and listener registration.
     */
    interface ANCGaiaInterface {
        fun getAncLevel(): Boolean
        fun setAnc(onOff: Int): Boolean
        fun getEnvironmentLevel(): Boolean
        fun setEnvironment(onOff: Int): Boolean
        fun setAncLevel(level: Int)
        fun onReceiveGAIAPacket(data: ByteArray): Int
        fun onRemoveRHAPPacket(data: ByteArray): Boolean
        fun setAncOff(): Boolean
        fun getAllANCModes()
        fun setANCCachedPreset(ancPreset: Int)
        fun addListener(listener: RhaANCRhapManagerListener)
        fun removeListener(listener: RhaANCRhapManagerListener)
        fun setEnvironmentLevel(level: Int)
        fun setCachedAncLevel(level: Int)
        fun setCachedEnvLevel(level: Int)
        fun getCachedAncLevel(): Int
        fun getCachedEnvLevel(): Int
        fun setSpeech(onOff: Int): Boolean
        fun setQAMode(onOff: Int): Boolean
        fun getANCCachedPreset(): Int
        fun setCachedSpeechLevel(level: Int)
        fun getCachedSpeechLevel(): Int
        fun setSpeechLevel(level: Int)
        fun getSpeechLevel(): Boolean
    }

    /**
     * Registered listeners in insertion order. A listener added twice is notified twice, and
     * remove drops only its first occurrence. Every fan-out iterates this list directly, so a
     * callback must not add or remove listeners while it runs, or the iteration throws
     * ConcurrentModificationException.
     */
    private val ancListeners = mutableListOf<RhaANCRhapManagerListener>()

    fun addListener(listener: RhaANCRhapManagerListener) {
        ancListeners.add(listener)
    }

    fun removeListener(listener: RhaANCRhapManagerListener) {
        ancListeners.remove(listener)
    }

    /**
     * Built at construction, after ancListeners, with this as both the listener and the handler
     * interface. DeviceData.transportType is read only once here, while onReceiveNotification
     * reads it on every call.
     */
    private val ancRhapManager = ANCRhapManager(this, DeviceData.transportType, this)

    /**
     * On a mock device nothing is sent: the ANC-on state is applied and listeners are notified at
     * once. Otherwise the result is whatever the manager returns for the ANC_SWITCH command. The
     * selection is tracked on both paths.
     */
    fun sendAnc(onOff: Int): Boolean {
        Tracking.trackUserSelection("ANC_AMBIENT_SELECTION",
            "ANC_SELECTED")
        return if (DeviceData.isMockDevice) {
            setAncOn()
            true
        } else {
            ancRhapManager.sendCommand(Commands.ANC_SWITCH, onOff)
        }
    }

    /**
     * Follows sendAnc for the ambient mode, including tracking on both paths.
     */
    fun sendEnvironment(onOff: Int): Boolean {
        Tracking.trackUserSelection("ANC_AMBIENT_SELECTION",
            "AMBIENT_SELECTED")
        return if (DeviceData.isMockDevice) {
            setEnvironment()
            true
        } else {
            ancRhapManager.sendCommand(Commands.ANC_SET_AMBIENT_MODE_STATUS, onOff)
        }
    }

    /**
     * The reply arrives later in processAncData as a three-byte payload. A mock device reports
     * true and sends nothing, so no level callback follows.
     */
    fun getEnvironmentLevel(): Boolean {
        return if (DeviceData.isMockDevice) {
            true
        } else {
            ancRhapManager.sendCommand(Commands.ANC_GET_AMBIENT_MODE_LEVEL, false)
        }
    }

    /**
     * A mock device only stores the level in the cache and calls no listener. A real device uses
     * the manager's dedicated level sender instead of sendCommand.
     */
    fun sendEnvironmentLevel(level: Int): Boolean {
        return if (DeviceData.isMockDevice) {
            setCachedEnvLevel(level)
            true
        } else {
            ancRhapManager.sendCommandEnvLevel(Commands.ANC_SET_AMBIENT_MODE_LEVEL, level)
        }
    }

    /**
     * The reply comes back as a two-byte payload that processAncData checks against any pending
     * ANC level.
     */
    fun getAncLevel(): Boolean {
        return if (DeviceData.isMockDevice) {
            true
        } else {
            ancRhapManager.sendCommand(Commands.ANC_GET_ANC_MODE_LEVEL, false)
        }
    }

    /**
     * Same split as sendEnvironmentLevel: the mock path caches the level, and the real path waits
     * for a one-byte acknowledgement that fans out setAncLevel() to listeners.
     */
    fun sendAncLevel(level: Int): Boolean  {
        return if (DeviceData.isMockDevice) {
            setCachedAncLevel(level)
            true
        } else {
            ancRhapManager.sendCommandAncLevel(Commands.ANC_SET_ANC_MODE_LEVEL, level)
        }
    }

    /**
     * Real replies come back as three bytes and are decoded as a two-byte level.
     */
    fun getSpeechLevel(): Boolean {
        return if (DeviceData.isMockDevice) {
            true
        } else {
            ancRhapManager.sendCommand(Commands.ANC_GET_SPEECH_MODE_LEVEL, false)
        }
    }

    /**
     * The mock path caches the level only. On a real device, the acknowledgement later fans out
     * setSpeechLevel().
     */
    fun sendSpeechLevel(level: Int): Boolean {
        return if (DeviceData.isMockDevice) {
            setCachedSpeechLevel(level)
            true
        } else {
            ancRhapManager.sendCommandSpeechLevel(Commands.ANC_SET_SPEECH_MODE_LEVEL, level)
        }
    }

    /**
     * Unlike sendAnc and sendEnvironment, the selection is tracked only when a real command is
     * sent.
     */
    fun sendSpeechMode(onOff: Int): Boolean {
        return if (DeviceData.isMockDevice) {
            setSpeech()
            true
        } else {
            Tracking.trackUserSelection("ANC_AMBIENT_SELECTION",
                "SPEECH_SELECTED")
            ancRhapManager.sendCommand(Commands.ANC_SET_SPEECH_MODE, onOff)
        }
    }

    /**
     * Same shape as sendSpeechMode for the QA mode: local state on a mock device, tracking plus
     * the manager command otherwise.
     */
    fun sendQAMode(onOff: Int): Boolean {
        return if (DeviceData.isMockDevice) {
            setQA()
            true
        } else {
            Tracking.trackUserSelection("ANC_AMBIENT_SELECTION",
                "QA_SELECTED")
            ancRhapManager.sendCommand(Commands.ANC_SET_QA_MODE, onOff)
        }
    }

    /**
     * Sends ANC_ALL_OFF with true as its second argument, where the get commands pass false. A
     * mock device switches to the off preset locally.
     */
    fun sendAncOff(): Boolean {
        return if (DeviceData.isMockDevice) {
            setAncOff()
            true
        } else {
            Tracking.trackUserSelection("ANC_AMBIENT_SELECTION",
                "OFF_SELECTED")
            ancRhapManager.sendCommand(Commands.ANC_ALL_OFF, true)

        }
    }
    /**
     * The reply is a two-byte payload whose second byte is cached as the preset and mapped through
     * setFromBitField.
     */
    fun getAllANCModes(): Boolean {
        return if (DeviceData.isMockDevice) {
            true
        } else {
            ancRhapManager.sendCommand(Commands.ANC_GET_ALL, false)
        }
    }

    /**
     * Reads the shared preset in DeviceData, which the mode setters, notification handling and
     * cacheValue also write.
     */
    fun getCachedPreset() = DeviceData.cachedAncPreset

    fun setCachedPreset(preset: Int) {
        // Logs the preset being replaced, as two hex digits, before the new value is stored.
        Timber.d("setCachedPreset cachedPreset %02x".format(
            DeviceData.cachedAncPreset
        ))
        DeviceData.cachedAncPreset = preset
    }

    /**
     * These cache setters and getters only touch DeviceData and never notify listeners.
     */
    fun setCachedEnvLevel(level: Int) {
        DeviceData.cachedAncEnvLevel = level
    }

    fun getCachedEnvLevel(): Int {
        return DeviceData.cachedAncEnvLevel
    }

    fun setCachedAncLevel(level: Int) {
        DeviceData.cachedAncLevel = level
    }

    fun getCachedAncLevel(): Int {
        return DeviceData.cachedAncLevel
    }

    fun setCachedSpeechLevel(level: Int) {
        DeviceData.cachedAncSpeechLevel = level
    }

    fun getCachedSpeechLevel(): Int {
        return DeviceData.cachedAncSpeechLevel
    }

    // Parse a notification from the headset and update the listeners
    fun onReceiveNotification(data: ByteArray) {
            // Base offset of the header. The payload code is read at payloadCodeIndex + 3 and the
            // on/off byte at payloadCodeIndex + 4.
            var payloadCodeIndex = 0
            if (DeviceData.transportType == 1) {
                // Transport type 1 shifts the payload code by four bytes
                payloadCodeIndex = 4
            }
            // There must be room for the on/off byte: at least 5 bytes with index 0, and at least
            // 9 with transport type 1. For example, with type 0 and 5 bytes, the code is at index
            // 3 and the on/off byte at 4. Pending levels are compared with data.last().
            if (data.size > payloadCodeIndex + 4) {
                val payloadCode = data[payloadCodeIndex + 3]

                // go through the listeners
                for (listener in ancListeners) {
                    // go through the types of notifications
                    if (payloadCode.toInt() == Commands.NOTIFICATION_ANC) {
                        // if we have turned ANC on or off
                        if (data[payloadCodeIndex + 3 + 1].toInt() == 1) {
                            // we have turned it on
                            // If this notification is coming from ANC turning On
                            if (!isCommandExpected("ANC", Commands.ANC_SWITCH) ||
                                !isCommandExpected("ANC level", data.last().toInt()) ) {
                                // Check there is no pending Anc switch command
                                Timber.d("Command ignored")
                                // Returning ends the whole method, so listeners later in the list
                                // are skipped too.
                                return
                            }
                            // Clearing both pending entries lets the checks pass for later
                            // listeners in this loop and for later notifications.
                            DeviceData.lastSentCommandMap["ANC"] = null
                            DeviceData.lastSentCommandMap["ANC level"] = null
                            // The preset and this one listener are updated here rather than
                            // through setAncOn, so each listener gets exactly one setAncOn call.
                            DeviceData.cachedAncPreset = Commands.ANC_BIT_FIELD_ANC_ON
                            listener.setAncOn()
                            // Runs once per listener, so with two listeners the ANC level is
                            // requested twice. Each reply reaches processAncData as a two-byte
                            // payload.
                            callback.getAncLevel()
                        } else {
                            // If this notification is coming from ANC turning Off
                            if (!isCommandExpected("ANC", Commands.ANC_ALL_OFF) )  {
                                // Check there is no pending Anc switch command
                                Timber.d("Command ignored")
                                return
                            }
                            // Any on/off byte other than 1 counts as off. Only an empty ANC entry
                            // or a pending ANC_ALL_OFF lets it through, and no level is checked or
                            // requested.
                            DeviceData.lastSentCommandMap["ANC"] = null
                            DeviceData.cachedAncPreset = Commands.ANC_BIT_FIELD_ANC_OFF
                            listener.setAncOff()
                        }
                    } else if (payloadCode.toInt() == Commands.NOTIFICATION_SPEECH) {
                        // If this notification is coming from SPEECH turning On
                        if (!isCommandExpected("ANC", Commands.ANC_SET_SPEECH_MODE)
                            || !isCommandExpected("Speech level", data.last().toInt())) {
                            Timber.d("Command ignored")
                            return
                        }
                        // Both the mode and the speech level had to match what was pending, if
                        // anything. The last byte of the notification is taken as the level.
                        DeviceData.lastSentCommandMap["ANC"] = null
                        DeviceData.lastSentCommandMap["Speech level"] = null
                        DeviceData.cachedAncPreset = Commands.ANC_BIT_FIELD_SPEECH
                        listener.setSpeech()
                        // Requests the speech level, which comes back as a three-byte payload.
                        callback.getSpeechLevel()
                    } else if (payloadCode.toInt() == Commands.NOTIFICATION_ENV) {
                        // If this notification is coming from ENV turning On
                        if (!isCommandExpected("ANC", Commands.ANC_SET_AMBIENT_MODE_STATUS)
                            || !isCommandExpected("Env level", data.last().toInt())) {
                            Timber.d("Command ignored")
                            return
                        }

                        // Mirrors the speech branch: both pending entries are cleared before
                        // notifying, then the ambient level is requested through the callback.
                        DeviceData.lastSentCommandMap["ANC"] = null
                        DeviceData.lastSentCommandMap["Env level"] = null
                        DeviceData.cachedAncPreset = Commands.ANC_BIT_FIELD_ENV
                        listener.setEnvironment()
                        callback.getEnvironmentLevel()
                    } else if (payloadCode.toInt() == Commands.NOTIFICATION_QA) {
                        // If this notification is coming from QA turning On
                        if (!isCommandExpected("ANC", Commands.ANC_SET_QA_MODE)) {
                            Timber.d("Command ignored")
                            return
                        }
                        // QA carries no level, so only the ANC entry is checked and cleared.
                        DeviceData.lastSentCommandMap["ANC"] = null
                        DeviceData.cachedAncPreset = Commands.ANC_BIT_FIELD_QA
                        listener.setQA()
                    }
                }
            } else {
                // Short notifications are logged with a hex dump and otherwise dropped. No
                // listener is told.
                Tracking.logException(message = "Received a notification that is too short ${ByteArrayUtils.byteArrayToHexString(data)}")
            }

    }

    // True when no command is pending under the key, or the pending one matches the expected value
    private fun isCommandExpected(key: String, expected: Int): Boolean {
        // A missing key and a stored null both count as nothing pending. Example: with ANC_SWITCH
        // pending under ANC, a check for ANC_ALL_OFF returns false and the caller ignores the
        // packet.
        val lastSent = DeviceData.lastSentCommandMap[key] ?: return true
        return lastSent == expected
    }

    /**
     * Stores a read-back value before listeners are told. Two-byte levels are big-endian with each
     * byte masked to 0..255, so bytes 0x01 and 0x2C give 1 * 256 + 44 = 300. The ANC level and the
     * preset take payload[1] as a signed byte. Other commands leave the cache untouched.
     */
    private fun cacheValue(command: Int, payload: ByteArray) {
        if (command == Commands.ANC_GET_ANC_MODE_LEVEL) {
            setCachedAncLevel(payload[1].toInt())
        } else if (command == Commands.ANC_GET_AMBIENT_MODE_LEVEL) {
            setCachedEnvLevel((payload[1].toInt() and 0xFF) * 256 + (payload[2].toInt() and 0xFF))
        } else if (command == Commands.ANC_GET_SPEECH_MODE_LEVEL) {
            setCachedSpeechLevel((payload[1].toInt() and 0xFF) * 256 + (payload[2].toInt() and 0xFF))
        } else if (command == Commands.ANC_GET_ALL) {
            setCachedPreset(payload[1].toInt())
        }
    }

    // Rhap packet received, forward it to the manager
    override fun onReceiveRHAPPacket(data: ByteArray): Int {
        // The manager sees the packet first, and its return value is what this method returns; the
        // local parsing below cannot change that result.
        val retval =  ancRhapManager.onReceiveGAIAPacket(data)
        // also handle it here for notifications
        onNotificationGAIAPacket(data)
        return retval
    }

    // Check the status of the packet and process the ANC data of successful ones
    private fun onNotificationGAIAPacket(data: ByteArray) {
        Timber.d("onNotificationGAIAPacket data ${ByteArrayUtils.byteArrayToHexString(data)}")
        // Builds a packet from the same bytes, so command, status and payload are read here
        // independently of the manager.
        val gaiaPacket = Utils.createPacketFromByteArray(data)
        val command = gaiaPacket.command
        // Status 0 goes to processAncData. Statuses 1, 3, 5 and 6 are logged with their text and
        // mapped to a fixed error code for handleError. Any other status is ignored.
        when (gaiaPacket.status) {
            0 -> {
                // packet received successfully
                processAncData(gaiaPacket)
            }
            3 -> {
                Tracking.logException(TAG, "onNotificationGAIAPacket ${RhapUtils.dumpPacket(gaiaPacket)} Insufficient Resources")
                handleError(command, 125)
            }
            1 -> {
                Tracking.logException(TAG, "onNotificationGAIAPacket ${RhapUtils.dumpPacket(gaiaPacket)} Not Supported")
                handleError(command, 123)
            }
            6 -> {
                Tracking.logException(TAG, "onNotificationGAIAPacket ${RhapUtils.dumpPacket(gaiaPacket)} Incorrect State")
                handleError(command, 124)
            }
            5 -> {
                Tracking.logException(TAG, "onNotificationGAIAPacket ${RhapUtils.dumpPacket(gaiaPacket)} Invalid Parameter")
                handleError(command, 126)
            }
            else -> {
                // nothing to do
            }
        }
    }

    /**
     * Errors on an ambient level get or set only reach listeners through errorEnvLevel, leaving
     * other state unchanged. Every other command goes to the global RhaError handler and then
     * makes all listeners clear their state.
     */
    private fun handleError(command: Int, rhaError: Int) {
        if (command == Commands.ANC_GET_AMBIENT_MODE_LEVEL ||
            command == Commands.ANC_SET_AMBIENT_MODE_LEVEL) {
            errorEnvLevel(rhaError)
            return
        }
        RhaError.handleError(rhaError)
        clearAll()
    }

    /**
     * Dispatches on payload length: one byte acknowledges a set, two bytes carry a mode or ANC
     * level, and three bytes an ambient or speech level. Any other length, including zero, is
     * logged and reported with error code 130.
     */
    private fun processAncData(gaiaPacket: RhapPacket) {
        val payload = gaiaPacket.payload
        val command = gaiaPacket.command
        val status = gaiaPacket.status
        when (gaiaPacket.payload.size) {
            1 -> {
                // Always true when reached from onNotificationGAIAPacket, which calls here only
                // for status 0.
                if (status == 0) {
                    when (command) {
                        // A mode acknowledgement is applied only if the ANC entry is empty or
                        // holds this same command. Unlike the notification path, the entry is not
                        // cleared here.
                        Commands.ANC_SWITCH -> {
                            // Prevent concurrent RHAP treatment
                            if (!isCommandExpected("ANC", Commands.ANC_SWITCH)) {
                                Timber.d("Command ignored")
                                return
                            }

                            // Anc has been set on and we have received a confirmation
                            setAncOn()
                        }
                        Commands.ANC_ALL_OFF -> {
                            // Prevent concurrent RHAP treatment
                            if (!isCommandExpected("ANC", Commands.ANC_ALL_OFF)) {
                                Timber.d("Command ignored")
                                return
                            }

                            // Anc has been set off and we have received a confirmation
                            setAncOff()
                        }
                        Commands.ANC_SET_AMBIENT_MODE_STATUS -> {
                            // Prevent concurrent RHAP treatment
                            if (!isCommandExpected("ANC", Commands.ANC_SET_AMBIENT_MODE_STATUS)) {
                                Timber.d("Command ignored")
                                return
                            }

                            // Ambient has been on and we have received a confirmation
                            setEnvironment()
                        }
                        Commands.ANC_SET_SPEECH_MODE -> {
                            // Prevent concurrent RHAP treatment
                            if (!isCommandExpected("ANC", Commands.ANC_SET_SPEECH_MODE)) {
                                Timber.d("Command ignored")
                                return
                            }

                            // speech has been on and we have received a confirmation
                            setSpeech()
                        }
                        Commands.ANC_SET_QA_MODE -> {
                            // Prevent concurrent RHAP treatment
                            if (!isCommandExpected("ANC", Commands.ANC_SET_QA_MODE)) {
                                Timber.d("Command ignored")
                                return
                            }

                            // QA has been on and we have received a confirmation
                            setQA()
                        }
                        Commands.ANC_SET_AMBIENT_MODE_LEVEL -> {
                            // The acknowledgement carries no level to compare with the pending one

                            // Env level has been set and we have received an acknowledgement
                            // call for update
                            setEnvironmentLevel()
                        }
                        Commands.ANC_SET_ANC_MODE_LEVEL -> {
                            // The acknowledgement carries no level to compare with the pending one

                            // Anc level has been set and we have received an acknowledgement
                            // call for update
                            setAncLevel()
                        }
                        Commands.ANC_SET_SPEECH_MODE_LEVEL -> {
                            // The acknowledgement carries no level to compare with the pending one
                            setSpeechLevel()
                        }
                    }
                }
            }
            2 -> {
                // The first payload byte must be 0 for the value to be used; otherwise the packet
                // is dropped without any callback.
                if (payload[0].toInt() == 0) {
                    // we now have the mode
                    cacheValue(command, payload)

                    // go through the listeners
                    for (listener in ancListeners) {
                        // With no listeners only cacheValue has run: no callback fires, and
                        // setFromBitField is not reached even for ANC_GET_ALL.
                        if (command == Commands.ANC_GET_ANC_MODE_LEVEL) {
                            val ancLevel = payload[1]
                            // Prevent concurrent RHAP treatment
                            if (!isCommandExpected("ANC level", ancLevel.toInt())) {
                                Timber.d("Command ignored")
                                // A mismatch with the pending ANC level stops the method, so later
                                // listeners miss the level too. A match does not clear the ANC
                                // level entry.
                                return
                            }
                            listener.setAncLevel(ancLevel.toInt())
                        } else {
                            // setFromBitField already notifies every listener, so the break keeps
                            // it from running once per listener.
                            setFromBitField(payload[1].toInt())
                            break
                        }
                    }
                }
            }
            3 -> {
                if (payload[0].toInt() == 0) {
                    // we now have the level
                    cacheValue(command, payload)

                    // go through the listeners
                    for (listener in ancListeners) {
                        if (command == Commands.ANC_GET_AMBIENT_MODE_LEVEL) {
                            // Example: payload 00 00 64 gives 0 * 256 + 100 = 100, which must
                            // equal any pending Env level before listeners hear it.
                            val envLevel = (payload[1].toInt() and 0xFF) * 256 + (payload[2].toInt() and 0xFF)
                            // Prevent concurrent RHAP treatment
                            if (!isCommandExpected("Env level", envLevel)) {
                                Timber.d("Command ignored")
                                return
                            }
                            listener.setEnvironmentLevel(envLevel)
                        } else if (command == Commands.ANC_GET_SPEECH_MODE_LEVEL) {
                            // Decoded the same way as the ambient level and checked against the
                            // pending Speech level. No entry is cleared on a match.
                            val speechLevel = (payload[1].toInt() and 0xFF) * 256 + (payload[2].toInt() and 0xFF)
                            // Prevent concurrent RHAP treatment
                            if (!isCommandExpected("Speech level", speechLevel)) {
                                Timber.d("Command ignored")
                                return
                            }
                            listener.setSpeechLevel(speechLevel)
                        }
                    }
                }
            }
            else -> {
                // Error 130 goes straight to RhaError without clearing listener state.
                Tracking.logException(TAG, "processAncData invalid payload length ${RhapUtils.dumpPacket(gaiaPacket)}")
                RhaError.handleError(130)
            }
        }
    }

    /**
     * Each mode setter writes its bit-field constant into the shared preset, logs it as hex and
     * then notifies all listeners in order. Nothing is sent to the headset.
     */
    fun setAncOn() {
        DeviceData.cachedAncPreset = Commands.ANC_BIT_FIELD_ANC_ON
        Timber.d("setAncOn cachedPreset %02x".format(
            DeviceData.cachedAncPreset
        ))
        // send update to whoever is listening and expecting it
        for (listener in ancListeners) {
            listener.setAncOn()
        }
    }

    fun setSpeech() {
        DeviceData.cachedAncPreset = Commands.ANC_BIT_FIELD_SPEECH
        Timber.d("setSpeech cachedPreset %02x".format(
            DeviceData.cachedAncPreset
        ))
        // send update to whoever is listening and expecting it
        for (listener in ancListeners) {
            listener.setSpeech()
        }

    }

    fun setEnvironment() {
        DeviceData.cachedAncPreset = Commands.ANC_BIT_FIELD_ENV
        Timber.d("setEnvironment cachedPreset %02x".format(
            DeviceData.cachedAncPreset
        ))
        // send update to whoever is listening and expecting it
        for (listener in ancListeners) {
            listener.setEnvironment()
        }
    }

    fun setQA() {
        DeviceData.cachedAncPreset = Commands.ANC_BIT_FIELD_QA
        Timber.d("setQA cachedPreset %02x".format(
            DeviceData.cachedAncPreset
        ))
        // send update to whoever is listening and expecting it
        for (listener in ancListeners) {
            listener.setQA()
        }
    }

    fun setAncOff() {
        DeviceData.cachedAncPreset = Commands.ANC_BIT_FIELD_ANC_OFF
        Timber.d("setAncOff cachedPreset %02x".format(
            DeviceData.cachedAncPreset
        ))
        // send update to whoever is listening and expecting it
        for (listener in ancListeners) {
            listener.setAncOff()
        }
    }

    /**
     * This and the fan-out helpers below only notify listeners and touch no cached state.
     */
    fun errorEnvLevel(error: Int) {
        // go through the listeners and let them know about the error
        for (listener in ancListeners) {
            listener.errorEnvLevel(error)
        }
    }

    fun setEnvironmentLevel() {
        // go through the listeners and let them know that the env level has been set
        for (listener in ancListeners) {
            listener.setEnvironmentLevel()
        }
    }

    fun setAncLevel() {
        // go through the listeners and let them know that the Anc level has been set
        for (listener in ancListeners) {
            listener.setAncLevel()
        }
    }

    fun clearAll() {
        // go through the listeners and let them clear their state
        for (listener in ancListeners) {
            listener.clearAll()
        }
    }

    fun setSpeechLevel() {
        // go through the listeners and let them know that the speech level has been set
        for (listener in ancListeners) {
            listener.setSpeechLevel()
        }
    }

    /**
     * Maps a preset byte to one mode setter. The constants are compared for equality, not tested
     * as separate bits, and a value matching none of them changes nothing and notifies no one.
     */
    fun setFromBitField(bitField: Int) {
        if (bitField == Commands.ANC_BIT_FIELD_ANC_ON)
            setAncOn()
        else if (bitField == Commands.ANC_BIT_FIELD_SPEECH)
            setSpeech()
        else if (bitField == Commands.ANC_BIT_FIELD_ENV)
            setEnvironment()
        else if (bitField == Commands.ANC_BIT_FIELD_QA)
            setQA()
        else if (bitField == Commands.ANC_BIT_FIELD_ANC_OFF)
            setAncOff()
    }

    /**
     * Removal and failed sends both go to the manager's onRemoveRHAPPacket, so a packet that fails
     * to send is handled like a removed one.
     */
    override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
        return ancRhapManager.onRemoveRHAPPacket(data)
    }

    override fun onRHAPPacketFailedToSend(data: ByteArray): Boolean {
        return ancRhapManager.onRemoveRHAPPacket(data)
    }

    /**
     * Timeouts go to the product callback, not to the manager.
     */
    override fun onRHAPPacketTimeout(data: ByteArray) {
        callback.onRhapPacketTimeout(data)
    }

    /**
     * Outgoing packets are handed to the product callback with the same arguments, and its result
     * is returned unchanged.
     */
    override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface): Boolean {
        return this.callback.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }
}
