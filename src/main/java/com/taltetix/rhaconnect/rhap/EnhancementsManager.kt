/*
 * Reads and sets the cinema and gaming modes. Each request uses the inherited createPacket and is
 * queued through createRequest as non-overwritable. receiveSuccessfulAcknowledgement dispatches
 * replies by command. A GET reply passes its second payload byte to the listener, or reports soft
 * error 130 with the packet's command id when the payload is too short. A SET reply triggers a
 * data-free callback. The listener also receives every outgoing packet through sendRHAPPacket.
 */
package com.taltetix.rhaconnect.rhap

import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Commands
import com.rha_connect.qualcomm.qti.libraries.rhap.RHAP
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket

import timber.log.Timber

class EnhancementsManager (
    private val listener: RhapManagerListener,
    @RHAP.Transport transport: Int,
    private val rhapHandlerInterface: RhapHandlerInterface
) : ManagerBase(transport)  {
    interface RhapManagerListener {
        fun onGetCinemaState(state: Int)
        fun onGetGamingState(state: Int)
        fun onSetCinemaState()
        fun onSetGamingState()
        fun sendRHAPPacket(
            packet: ByteArray,
            isOverwritable: Boolean,
            rhapHandlerInterface: RhapHandlerInterface
        ): Boolean
    }

    fun getCinemaState() {
        Timber.d("getCinemaState")
        // Unlike the other managers here, packets come from the inherited createPacket rather than
        // Utils.createPacket.
        createRequest(createPacket(Commands.COMMAND_GET_CINEMA), false)
    }

    fun getGamingState() {
        Timber.d("getCinemaState")
        createRequest(createPacket(Commands.COMMAND_GET_GAMING), false)
    }

    fun setCinemaState(payLoad: Int) {
        Timber.d("setCinemaState")
        // Only the low byte of payLoad is kept, so 256 is sent as 0.
        val payload = ByteArray(1)
        payload[0] = payLoad.toByte()
        createRequest(createPacket(Commands.COMMAND_SET_CINEMA, payload), false)
    }

    fun setGamingState(payLoad: Int) {
        Timber.d("setCinemaState")
        val payload = ByteArray(1)
        payload[0] = payLoad.toByte()
        createRequest(createPacket(Commands.COMMAND_SET_GAMING, payload), false)
    }

    /**
     * Handles a successful acknowledgement received from the earbud
     *
     * @param packet packet received
     */
    override fun receiveSuccessfulAcknowledgement(packet: RhapPacket) {
        // Unmatched commands fall through without any callback or error.
        when (packet.getCommand()) {
            Commands.COMMAND_GET_CINEMA -> receivePacketGetCinema(packet)
            Commands.COMMAND_SET_CINEMA -> receivePacketSetCinema()
            Commands.COMMAND_GET_GAMING -> receivePacketGetGaming(packet)
            Commands.COMMAND_SET_GAMING -> receivePacketSetGaming()
        }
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
        return listener.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    /**
     * Returns the handler interface for command requests
     *
     * @return rhapHandlerInterface for command requests
     */
    override fun getRhapHandlerInterface(): RhapHandlerInterface {
        return rhapHandlerInterface
    }

    private fun receivePacketGetCinema(rhapPacket: RhapPacket) {
        val payload: ByteArray = rhapPacket.getPayload()
        // With fewer than two bytes there is no state to read, so the error goes to RhaError and
        // onGetCinemaState is not called.
        if (payload.size < 2) {
            RhaError.handleError(130, RhaError.ErrorType.SOFT, rhapPacket.commandId, null)

        } else {
            // toInt sign-extends, so values from 0x80 to 0xFF reach the listener as negative
            // numbers.
            listener.onGetCinemaState(payload[1].toInt())
        }
    }

    private fun receivePacketGetGaming(rhapPacket: RhapPacket) {
        val payload: ByteArray = rhapPacket.getPayload()
        if (payload.size < 2) {
            RhaError.handleError(130, RhaError.ErrorType.SOFT, rhapPacket.commandId, null)
        } else {
            listener.onGetGamingState(payload[1].toInt())
        }
    }

    /**
     * Only the command is matched for SET replies; their payload is not read.
     */
    private fun receivePacketSetCinema() {
        listener.onSetCinemaState()
    }

    private fun receivePacketSetGaming() {
        listener.onSetGamingState()
    }

}
