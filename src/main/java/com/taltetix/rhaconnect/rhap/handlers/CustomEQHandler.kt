/*
 * Reads and writes user EQ parameters for one bank, band and parameter index at a time. The class
 * is both the ManagerBase that tracks requests and its own RhapHandlerInterface, while the actual
 * sending and timeout reporting go through sendInterface. setParameter stores the band, value and
 * combined id before sending, because a set acknowledgement is reported from that stored state
 * rather than from its payload. Get acknowledgements are decoded from their 5-byte payload
 * instead. setListener must be called before any acknowledgement arrives.
 */
package com.taltetix.rhaconnect.rhap.handlers

import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.ManagerBase
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapException
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapUtils
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket
import timber.log.Timber

class CustomEQHandler(
    private val sendInterface: RhapSendInterface
) : ManagerBase(DeviceData.transportType), RhapHandlerInterface {
    /**
     * These hold the most recent setParameter call only, so every set acknowledgement is reported
     * against whichever set was issued last.
     */
    private var lastBand = 0
    private var lastParameterId = 0
    private var lastValue = 0
    /**
     * If an acknowledgement arrives before setListener, this lateinit read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listener: CustomEQHandlerInterface
    /**
     * Both command ids are read from DeviceData.protocolInterface once, when the handler is
     * constructed.
     */
    private val commandSetUserEQParameter: Int = DeviceData.protocolInterface.commandSetUserEQParameter.toInt()
    private val commandGetUserEQParameter: Int = DeviceData.protocolInterface.commandGetUserEQParameter.toInt()

    fun setListener(listener: CustomEQHandlerInterface) {
        this.listener = listener
    }

    //This is where we receive successful responses to set and get custom equalisation packets
    @Throws(RhapException::class)
    override fun receiveSuccessfulAcknowledgement(packet: RhapPacket) {
        val command = packet.getCommand()
        if (command == commandSetUserEQParameter) {
            handleSetUserEQ(packet, PACKET_SUCCESS)
        } else if (command == commandGetUserEQParameter) {
            handleGetUserEQ(packet, PACKET_SUCCESS)
        }
    }

    //This is where we receive unsuccessful responses to set and get custom equalisation packets
    override fun receiveUnsuccessfulAcknowledgement(packet: RhapPacket) {
        // The base handling runs first. Only set failures reach the listener, so a failed get
        // produces no callback.
        super.receiveUnsuccessfulAcknowledgement(packet)
        val command = packet.getCommand()
        if (command == commandSetUserEQParameter) {
            handleSetUserEQ(packet, PACKET_UNSUCCESSFUL)
        }
    }

    override fun hasNotReceivedAcknowledgementPacket(packet: RhapPacket) {
        super.hasNotReceivedAcknowledgementPacket(packet)
    }

    override fun onSendingFailed(packet: RhapPacket) {
        super.onSendingFailed(packet)
        Timber.d("onSendingFailed " + RhapUtils.dumpPacket(packet))
    }

    override fun manageReceivedPacket(packet: RhapPacket): Boolean {
        // The base result is discarded and false is always returned.
        super.manageReceivedPacket(packet)
        Timber.d("manageReceivedPacket " + RhapUtils.dumpPacket(packet))
        return false
    }

    private fun handleSetUserEQ(packet: RhapPacket, packetSuccess: Int) {
        // The low nibble of the stored id is the parameter index. For bank 1, band 3 and parIndex
        // 2, ids is [0x01, 0x32], lastParameterId is 306, and 306 and 0xf gives 2, which is
        // PARAMETER_GAIN.
        when (lastParameterId and 0xf) {
            // Frequency and filter acknowledgements are accepted, but no listener call is made.
            PARAMETER_FREQUENCY, PARAMETER_FILTER -> {}
            PARAMETER_GAIN -> listener.handleGainConfirmation(packetSuccess, lastBand, lastValue)
            PARAMETER_Q -> listener.handleQConformation(packetSuccess, lastBand, lastValue)
            else -> Timber.e("handleSetUser Unrecognised parameterId " + (lastParameterId and 0xf) + ", packet " + ByteArrayUtils.byteArrayToHexString(packet.getBytes()!!))
        }
    }

    @Throws(RhapException::class)
    private fun handleGetUserEQ(packet: RhapPacket, packetSuccess: Int) {
        val payload = packet.getPayload()
        // The expected layout is status, bank, band and parameter, then the value as a high byte
        // and a low byte.
        if (payload.size != 5) {
            Timber.e("handleGetUserEQ payload incorrect length (!=5) " + ByteArrayUtils.byteArrayToHexString(payload))
            return
        }
        val bank = getBank(payload, 1) //byte 0 is packet success
        // The band is the high nibble of byte 2, and getParameter takes the low nibble of that
        // same byte.
        val band = (payload[2].toInt() shr 4) and 0xf
        val parameter = getParameter(payload, 1)
        // The high byte is signed and the low byte is unsigned, so the value is a signed 16-bit
        // number. For example, 0xFF and 0x38 give -256 + 56 = -200.
        val value: Int = (payload[3].toInt() * 256) + (payload[4].toInt() and 0xFF)
        when (parameter) {
            PARAMETER_FREQUENCY, PARAMETER_FILTER -> {}
            PARAMETER_GAIN -> listener.handleGain(packetSuccess, band, value)
            PARAMETER_Q -> listener.handleQ(packetSuccess, band, value)
            else -> Timber.e("handleSetUser Unrecognised parameterId $parameter, packet ${ByteArrayUtils.byteArrayToHexString(packet.getBytes()!!)}")
        }
    }

    override fun onRHAPPacketTimeout(data: ByteArray) {
        sendInterface.onRhapPacketTimeout(data)
    }

    override fun onRHAPPacketFailedToSend(data: ByteArray): Boolean {
        Timber.d("onRHAPPacketFailedToSend")
        // A failed send drops the packet through the inherited removal path.
        return onRemoveRHAPPacket(data)
    }

    override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface): Boolean {
        return sendInterface.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    override fun onReceiveRHAPPacket(data: ByteArray): Int {
        // Incoming bytes go to the inherited ManagerBase parser.
        return super.onReceiveGAIAPacket(data)
    }

    override fun getRhapHandlerInterface(): RhapHandlerInterface {
        // This object is both the request tracker and its handler, so it hands back itself.
        return this
    }

    fun setParameter(vendor: Short, bank: Int, band: Int, parIndex: Int, value: Int, isOverwritable: Boolean) {
        lastBand = band
        lastValue = value
        val payLoad = ByteArray(5)
        val ids = calcBankBandAndParameter(bank, band, parIndex)
        // The id is bank times 256 plus the band/parameter byte, so the later mask recovers the
        // parameter index.
        lastParameterId = (ids[0] * 256) + ids[1]
        payLoad[0] = ids[0].toByte()
        payLoad[1] = ids[1].toByte()
        // The value is written high byte first. For example, -200 becomes 0xFF and 0x38, matching
        // the decoding in handleGetUserEQ.
        payLoad[2] = (value shr 8).toByte()
        payLoad[3] = (value and 0xFF).toByte()
        // The trailing byte carries the CALCULATE_COEFFICIENTS flag with every set.
        payLoad[4] = CALCULATE_COEFFICIENTS
        val request = Utils.createPacket(vendor.toInt(), commandSetUserEQParameter, payLoad, false)
        createRequest(request, isOverwritable)
    }

    fun getParameter(vendor: Short, bank: Int, band: Int, parIndex: Int) {
        // Only the 2-byte id is sent and no last* fields change, since a get reply is decoded from
        // its own payload.
        val payLoad = ByteArray(2)
        val ids = calcBankBandAndParameter(bank, band, parIndex)
        payLoad[0] = ids[0].toByte()
        payLoad[1] = ids[1].toByte()
        val request = Utils.createPacket(vendor.toInt(), commandGetUserEQParameter, payLoad, false)
        createRequest(request, false)
    }

    private fun getBank(b: ByteArray, index: Int): Int {
        // The mask limits the result to 0..15, so converting through a byte cannot make it
        // negative.
        return (b[index].toInt() and 0xf).toByte().toInt()
    }

    private fun getParameter(b: ByteArray, index: Int): Int {
        return (b[index + 1].toInt() and 0xf).toByte().toInt()
    }

    /**
     * Kotlin infix calls group left to right, so band is masked and then shifted into the high
     * nibble. For example, band 3 and parameter 2 give 0x32.
     */
    private fun calcBankBandAndParameter(bank: Int, band: Int, parameter: Int): ByteArray {
        return byteArrayOf(
            ((bank and 0xf)).toByte(),
            (((band and 0xf shl 4) or (parameter and 0xf))).toByte()
        )
    }

    /**
     * In this class, type receives PACKET_SUCCESS or PACKET_UNSUCCESSFUL.
     */
    interface CustomEQHandlerInterface {
        fun handleGain(type: Int, band: Int, gain: Int)
        fun handleQ(type: Int, band: Int, q: Int)
        fun handleGainConfirmation(type: Int, band: Int, gain: Int)
        fun handleQConformation(type: Int, band: Int, q: Int)
    }

    companion object {
        const val MIN_BAND: Int = 1
        const val MAX_BAND: Int = 5
        const val BANK: Int = 1
        const val PARAMETER_FILTER: Int = 0
        const val PARAMETER_FREQUENCY: Int = 1
        const val PARAMETER_GAIN: Int = 2
        const val PARAMETER_Q: Int = 3
        const val DO_NOT_CALCULATE_COEFFICIENTS: Byte = 0x00
        const val CALCULATE_COEFFICIENTS: Byte = 0x01
        /**
         * This handler passes only PACKET_SUCCESS and PACKET_UNSUCCESSFUL to its listener.
         */
        const val PACKET_SUCCESS: Int = 0
        const val PACKET_REMOVED: Int = 1
        const val PACKET_FAILED_TO_SEND: Int = 2
        const val PACKET_UNSUCCESSFUL: Int = 3
    }
}
