/*
 * Builds noise-cancelling command packets, records what was last sent, and queues each one through
 * createRequest, with the outgoing bytes reaching the injected listener through the sendRHAPPacket
 * override. Before queueing, most setters write into the shared DeviceData.lastSentCommandMap, so
 * other code can read what was last sent. That entry is either a command id under "ANC" or a raw
 * level value under a key for each setting. The level setters report the user's choice through
 * Tracking first. Payloads are one byte, except ambient and speech levels, which are two bytes
 * with the high byte first.
 */
package com.taltetix.rhaconnect.rhap

import android.annotation.SuppressLint

import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RHAP
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket

class ANCRhapManager @SuppressLint("ShiftFlags") constructor(
    private val mListener: RhapManagerListener,
    @RHAP.Transport transport: Int,
    private val rhapHandlerInterface: RhapHandlerInterface
) : ManagerBase(transport)  {
    /**
     * This callback is the only way out of this manager: sendRHAPPacket below hands each encoded
     * packet to it and returns its Boolean unchanged.
     */
    interface RhapManagerListener {
        fun sendRHAPPacket(
            packet: ByteArray,
            isOverwritable: Boolean,
            rhapHandlerInterface: RhapHandlerInterface
        ): Boolean
    }

    fun sendCommand(control: Int, isOverwritable: Boolean): Boolean {
        val packet: RhapPacket = createPacket(control)
        // The four GET queries skip the map, so a query leaves the last recorded "ANC" command id
        // in place, while any other control overwrites it.
        if (control != Commands.ANC_GET_AMBIENT_MODE_LEVEL &&
            control != Commands.ANC_GET_ALL &&
            control != Commands.ANC_GET_ANC_MODE_LEVEL &&
            control != Commands.ANC_GET_SPEECH_MODE_LEVEL) {
            DeviceData.lastSentCommandMap.put("ANC", packet.getCommandId());
        }
        // The map entry above is written before this call, so it stays updated even when
        // createRequest returns false.
        return createRequest(packet, isOverwritable)
    }
    /**
     * data is cut to its low byte, so 300 (0x12C) is sent as 0x2C. The request is always
     * overwritable and always recorded under "ANC", whatever the control.
     */
    fun sendCommand(control: Int, data: Int): Boolean {
        val packet: RhapPacket = createPacket(
            control,
            ByteArray(1) { data.toByte() })
        DeviceData.lastSentCommandMap.put(
            "ANC",
            packet.getCommandId()
        );
        return createRequest(packet, true)
    }

    fun sendCommandEnvLevel(control: Int, data: Int): Boolean {
        Tracking.trackUserSelection(
            "AMBIENT_LEVEL_SELECTION",
            data.toString()
        )
        return sendCommandLevel(
            control,
            data,
            "Env level"
        )
    }

    fun sendCommandSpeechLevel(control: Int, data: Int): Boolean {
        Tracking.trackUserSelection(
            "SPEECH_LEVEL_SELECTION",
            data.toString()
        )
        return sendCommandLevel(
            control,
            data,
            "Speech level"
        )
    }

    /**
     * and and shr have equal precedence and bind left to right, so the first byte is (data and
     * 0xFF00) shr 8. For 300 (0x012C) the payload is [0x01, 0x2C], and bits above 16 are dropped.
     */
    private fun sendCommandLevel(control: Int, data: Int, key: String): Boolean {
        val packet: RhapPacket = createPacket(
            control,
            ByteArray(2) {
                // High byte first, then low byte
                if (0 == it) (0xFF00 and data shr 8).toByte() else (data and 0xFF).toByte()
            })
        // This stores the level value itself under the caller's key, not the packet's command id
        // as the "ANC" entries do.
        DeviceData.lastSentCommandMap.put(
            key,
            data
        );
        return createRequest(packet, true)
    }

    fun sendCommandAncLevel(control: Int, data: Int): Boolean {
        Tracking.trackUserSelection(
            "ANC_LEVEL_SELECTION",
            data.toString()
        )
        // The ANC level goes out as a single byte, so values above 255 lose their high bits,
        // unlike the ambient and speech levels.
        val dataByteArray =  ByteArray(1) {data.toByte()}
        DeviceData.lastSentCommandMap.put("ANC level", data);
        return createRequest(createPacket(control, dataByteArray), true)
    }
    /**
     * Both overrides build through Utils.createPacket with 1636 and false rather than calling the
     * superclass builders.
     */
    override fun createPacket(command: Int, payload: ByteArray): RhapPacket {
        return Utils.createPacket(1636, command, payload, false)
    }
    override fun createPacket(command: Int): RhapPacket {
        return Utils.createPacket(1636, command, false)
    }

    /**
     * Called for a successful acknowledgement received from the earbud
     *
     * @param packet packet received
     */
    override fun receiveSuccessfulAcknowledgement(packet: RhapPacket) {
    }

    /**
     * Forwards a packet to the listener for sending
     *
     * @param packet               packet to be sent
     * @param isOverwritable       boolean to suggest whether this new packet can overwrite previous one
     * @param rhapHandlerInterface interface to listen to the response
     */
    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean {
        return mListener.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    /**
     * Returns the handler interface for command requests
     *
     * @return rhapHandlerInterface for command requests
     */
    override fun getRhapHandlerInterface(): RhapHandlerInterface {
        return rhapHandlerInterface
    }

    companion object

}
