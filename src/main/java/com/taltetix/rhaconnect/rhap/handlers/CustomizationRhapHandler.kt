/*
 * Connects the app's earbud customization settings to the RHAP packet transport. Get and set
 * requests for a fixed-size array of customization bytes go out through a
 * CustomizationRhapManager. Outgoing packets and timeouts are passed on to the RhapSendInterface
 * callback. Each incoming packet goes to the manager and is then parsed here by acknowledgement
 * status and payload length. A parsed reply updates a cached copy of the values or confirms a set,
 * and registered listeners are notified. On a mock device the get and set calls skip the
 * transport, and single-setting helpers fill every other slot with Byte.MIN_VALUE.
 */
package com.taltetix.rhaconnect.rhap.handlers

import com.taltetix.rhaconnect.customisation.CustomizationSettingsInterface
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.CustomizationRhapManager
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapUtils
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket

import timber.log.Timber

class CustomizationRhapHandler(
    private val callback: RhapSendInterface
) : CustomizationRhapManager.RhapManagerListener,
    RhapHandlerInterface {

    private val TAG = CustomizationRhapHandler::class.java.simpleName

    private val customizationListeners: MutableList<RhaCustomizationRhapManagerListener> = ArrayList()
    /**
     * The manager gets this handler in two roles, as its listener and as its RhapHandlerInterface,
     * and DeviceData.transportType is read only once, when the handler is built.
     */
    private val customizationGaiaManager: CustomizationRhapManager = CustomizationRhapManager(this, DeviceData.transportType, this)

    /**
     * Holds the last values applied locally. It starts as DEFAULT_VALUES, and
     * setCustomizationValues overwrites only its first BUD_CUSTOMIZATION_PAYLOAD_SIZE bytes.
     */
    private val currentValues = ByteArray(DEFAULT_VALUES.size)

    init {
        // The bytes are copied one by one, so later writes to currentValues leave the companion
        // DEFAULT_VALUES array unchanged.
        for (customizationCompoundIndex in 0 until DEFAULT_VALUES.size) {
            currentValues[customizationCompoundIndex] = DEFAULT_VALUES[customizationCompoundIndex]
        }
    }

    fun addListener(listener: RhaCustomizationRhapManagerListener) {
        customizationListeners.add(listener)
    }

    fun removeListener(listener: RhaCustomizationRhapManagerListener) {
        customizationListeners.remove(listener)
    }

    fun sendControlCommand(command: Int) {
        customizationGaiaManager.sendCommand(
            command
        )
    }

    /**
     * Returns the manager's send result, or true on a mock device without sending anything. The
     * length of values is not checked here.
     */
    fun sendCustomizationValues(values: ByteArray): Boolean {

        return if (DeviceData.isMockDevice) {
            true
        } else {
            customizationGaiaManager.sendCommand(
                Commands.CUSTOM_SET,
                values
            )
        }
    }

    fun getCustomizationValuesFromBuds(): Boolean {

        return if (DeviceData.isMockDevice) {
            true
        } else {
            customizationGaiaManager.sendCommand(
                Commands.CUSTOM_GET
            )
        }
    }

    /**
     * The manager sees the packet first and its status is what gets returned. The local parse runs
     * afterwards and its outcome does not change the return value.
     */
    override fun onReceiveRHAPPacket(data: ByteArray): Int {
        val status = customizationGaiaManager.onReceiveGAIAPacket(data)

        onNotificationGAIAPacket(
            data
        )

        return status
    }

    /**
     * Only status 1 is raised as a SOFT error, and statuses 3, 5 and 6 are HARD. Any status not
     * listed, such as 2 or 4, is ignored without logging.
     */
    private fun onNotificationGAIAPacket(data: ByteArray) {
        Timber.d("onNotificationGAIAPacket data %s", ByteArrayUtils.byteArrayToHexString(data))

        val packet: RhapPacket = Utils.createPacketFromByteArray(data)
        val status: Int = packet.status

        // Acknowledgement status: 0 success, 1 not supported, 3 insufficient resources,
        // 5 invalid parameter, 6 incorrect state
        when (status) {
            0 -> {
                processCustomizationData(packet)
            }
            1 -> {
                Tracking.logException(
                    TAG,
                    "receiveUnsuccessfulAcknowledgement command not supported, packet " + RhapUtils.dumpPacket(packet),
                    null
                )
                RhaError.handleError("Ble.Command not supported", RhaError.ErrorType.SOFT, 0)
            }
            3 -> {
                Tracking.logException(
                    TAG,
                    "receiveUnsuccessfulAcknowledgement insufficient resources, packet " + RhapUtils.dumpPacket(packet),
                    null
                )
                RhaError.handleError("Ble.Insufficient resources", RhaError.ErrorType.HARD, 0)
            }
            5 -> {
                Tracking.logException(
                    TAG,
                    "receiveUnsuccessfulAcknowledgement invalid parameter, packet %s" + RhapUtils.dumpPacket(packet),
                    null
                )
                RhaError.handleError("Ble. invalid parameter", RhaError.ErrorType.HARD, 0)
            }
            6 -> {
                Tracking.logException(
                    TAG,
                    "receiveUnsuccessfulAcknowledgement incorrect state, packet " + RhapUtils.dumpPacket(packet),
                    null
                )
                RhaError.handleError("Ble. Incorrect state", RhaError.ErrorType.HARD, 0)
            }
        }
    }

    /**
     * The caller passes only status-0 packets. For a full get reply the first payload byte is
     * dropped: if the size were 8, a 9-byte payload would yield bytes 1 through 8. A full-length
     * reply to any command other than CUSTOM_GET is ignored.
     */
    private fun processCustomizationData(
        packet: RhapPacket
    ) {
        val payload: ByteArray = packet.payload
        val command: Int = packet.command
        val status: Int = packet.status

        if (payload.size == Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE + 1) {

            if (status == 0 && command == Commands.CUSTOM_GET) {
                setCustomizationValues(
                    packet.payload.copyOfRange(1, Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE + 1)
                )
            }
        }
        else if (payload.size == 1) {
            // Single byte reply to a set request: 0 success, 1 failure
            when (payload[0]) {
                // The single-byte branch does not check the command, so any one-byte reply with 0
                // confirms to listeners and a reply with 1 raises error 123. Any other single byte
                // is ignored.
                0.toByte() -> confirmCustomizationValue()
                1.toByte() -> {
                    RhaError.handleError(123)
                    Tracking.logException(
                        TAG,
                        "Set Earbud Customisation Failed!"
                    )
                }
                else -> {}
            }
        } else {
            // Any payload that is neither one byte nor BUD_CUSTOMIZATION_PAYLOAD_SIZE + 1 bytes
            // long is logged and raised as error 130.
            Tracking.logException(TAG,
                "processCustomizationData invalid payload length " + RhapUtils.dumpPacket(packet))
            RhaError.handleError(130)
        }
    }

    /**
     * Resets the cache and notifies listeners first, so a mock device still sees the defaults
     * locally before the early return. Only the leading BUD_CUSTOMIZATION_PAYLOAD_SIZE bytes are
     * then sent, which requires DEFAULT_VALUES to be at least that long.
     */
    fun setDefaultValues() {
        val defaultValues = DEFAULT_VALUES

        setCustomizationValues(
            defaultValues
        )

        if (DeviceData.isMockDevice) {
            return
        }

        val defaultValuesAck = ByteArray(Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE)
        for (i in 0 until Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE) {
            defaultValuesAck[i] = defaultValues[i]
        }

        customizationGaiaManager.sendCommand(
            Commands.CUSTOM_SET,
            defaultValuesAck
        )
    }

    /**
     * Expects values to be at least BUD_CUSTOMIZATION_PAYLOAD_SIZE bytes long, or the copy throws.
     * Listeners receive the array as it was passed in, extra bytes included, not the cached copy.
     */
    fun setCustomizationValues(values: ByteArray) {
        Timber.d(
            "setCustomizationValues %s",
            ByteArrayUtils.byteArrayToHexString(values)
        )

        for (i in 0 until Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE) {
            currentValues[i] = values[i]
        }

        for (listener in customizationListeners) {
            listener.setCustomizationValues(values)
        }
    }

    fun confirmCustomizationValue() {
        for (listener in customizationListeners) {
            listener.confirmCustomizationValue()
        }
    }

    /**
     * Sends a set request that changes one slot. For example, index 1 with value 5 sends [MIN, 5,
     * MIN, …]. An out-of-range index is logged and nothing is sent.
     */
    fun sendCustomValue(index: Int, value: Byte) {
        if (DeviceData.isMockDevice) {
            return
        }

        // Byte.MIN_VALUE marks a value that is not set
        val defaultValuesAck = ByteArray(Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE)
        for (i in 0 until Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE) {
            defaultValuesAck[i] = Byte.MIN_VALUE
        }

        if (index < 0 || Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE <= index) {
            Tracking.logException(message = "sendCustomValue index is out of range $index")
            return
        }

        defaultValuesAck[index] = value

        customizationGaiaManager.sendCommand(
            Commands.CUSTOM_SET,
            defaultValuesAck
        )
    }

    /**
     * Both slots get the same byte: true sends 2 and 2, false sends 1 and 1. Every other slot
     * stays unset. The cache and listeners are not updated here.
     */
    fun sendPauseWithAmbient(onOff: Boolean) {

        if (DeviceData.isMockDevice) {
            return
        }

        val pauseWithAmbientValuesAck = ByteArray(Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE)

        // Byte.MIN_VALUE marks a value that is not set
        for (i in 0 until Commands.BUD_CUSTOMIZATION_PAYLOAD_SIZE) {
            pauseWithAmbientValuesAck[i] = Byte.MIN_VALUE
        }

        // Index 2: pause when taken out, index 3: continue when taken out; 2 is on, 1 is off
        pauseWithAmbientValuesAck[2] =
            if (onOff) 2.toByte() else 1.toByte()
        pauseWithAmbientValuesAck[3] =
            if (onOff) 2.toByte() else 1.toByte()


        customizationGaiaManager.sendCommand(
            Commands.CUSTOM_SET,
            pauseWithAmbientValuesAck
        )
    }

    override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
        return customizationGaiaManager.onRemoveRHAPPacket(data)
    }

    /**
     * A packet that failed to send is released the same way as one removed from the queue.
     */
    override fun onRHAPPacketFailedToSend(data: ByteArray): Boolean {
        return customizationGaiaManager.onRemoveRHAPPacket(data)
    }

    override fun onRHAPPacketTimeout(data: ByteArray) {
        callback.onRhapPacketTimeout(data)
    }

    override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface): Boolean {
        return callback.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    /**
     * Because it extends the manager's listener, a registered listener also has the manager
     * callbacks on top of the value and confirmation events.
     */
    interface RhaCustomizationRhapManagerListener : CustomizationRhapManager.RhapManagerListener {
        fun setCustomizationValues(values: ByteArray)
        fun confirmCustomizationValue()
        fun setDefaultValues()
    }
    companion object {
        /**
         * These eight bytes seed currentValues and are what setDefaultValues reports and sends.
         */
        val DEFAULT_VALUES = byteArrayOf(
            0x04.toByte(),
            0x03.toByte(),
            0x02.toByte(),
            0x02.toByte(),
            0x00.toByte(),
            0x00.toByte(),
            (-1).toByte(),
            (-1).toByte()
        )
    }

    /**
     * Combines CustomizationSettingsInterface with value access, listener registration and packet
     * hand-off for a customization source.
     */
    interface CustomizationRhapInterface : CustomizationSettingsInterface {
        fun getCustomizationValues(): Boolean
        fun setCustomizationValues(values: ByteArray)
        fun addListener(listener: RhaCustomizationRhapManagerListener)
        fun removeListener(listener: RhaCustomizationRhapManagerListener)
        fun onReceiveGAIAPacket(data: ByteArray): Int
        fun onRemoveRHAPPacket(data: ByteArray): Boolean
    }

}
