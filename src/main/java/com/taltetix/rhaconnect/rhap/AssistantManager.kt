/*
 * Reads and sets the device's smart-assistant state. Each request is built with Utils.createPacket
 * and queued through createRequest as non-overwritable, and this class returns nothing directly.
 * Replies arrive in receiveSuccessfulAcknowledgement, which routes by command to private handlers.
 * Those handlers report back through the listener, and the same listener also carries every
 * outgoing packet.
 */
package com.taltetix.rhaconnect.rhap

import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RHAP
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket

import timber.log.Timber

class AssistantManager(
    private val listener: AssistantManager.RhapManagerListener,
    @RHAP.Transport transport: Int,
    private val rhapHandlerInterface: RhapHandlerInterface
) : ManagerBase(transport) {

    fun getSmartAssistant() {
        Timber.d("getSmartAssistant")
        val packet: RhapPacket =
            Utils.createPacket(1636, Commands.COMMAND_GET_ASSISTANT, false)
        createRequest(packet, false)
    }

    /**
     * payLoad is cut to its low byte, so 257 is sent as 1.
     */
    fun setSmartAssistant(payLoad: Int) {
        Timber.d("getSmartAssistant")
        val packet: RhapPacket =
            Utils.createPacket(
                1636,
                Commands.COMMAND_SET_ASSISTANT,
                byteArrayOf(payLoad.toByte()),
                false
            )
        createRequest(packet, false)
    }

    override fun receiveSuccessfulAcknowledgement(packet: RhapPacket) {
        // There is no else branch, so acknowledgements for other commands are dropped without a
        // callback.
        when (packet.getCommand()) {
            Commands.COMMAND_GET_ASSISTANT -> receivePacketGetSmartAssistant(packet)
            Commands.COMMAND_SET_ASSISTANT -> receivePacketSetSmartAssistant()
        }
    }

    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean {
        return listener.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    override fun getRhapHandlerInterface(): RhapHandlerInterface {
        return rhapHandlerInterface
    }

    private fun receivePacketGetSmartAssistant(packet: RhapPacket) {
        val payload: ByteArray = packet.getPayload()
        // A payload shorter than two bytes only logs a warning, so the listener never hears back
        // for that request.
        if (payload.size < 2) {
            Timber.w("getSmartAssistant acknowledgement has no state value")
            return
        }
        // The state is read from the second payload byte, and toInt sign-extends it, so 0xFF
        // arrives as -1.
        listener.onGetSmartAssistantState(payload[1].toInt())
    }

    private fun receivePacketSetSmartAssistant() {
        listener.onSetSmartAssistantState()
    }

    interface RhapManagerListener {
        fun onGetSmartAssistantState(smartAssistantState: Int)
        fun onSetSmartAssistantState()
        fun sendRHAPPacket(
            packet: ByteArray,
            isOverwritable: Boolean,
            rhapHandlerInterface: RhapHandlerInterface
        ): Boolean
    }

    companion object {
        protected val TAG = AssistantManager::class.java.simpleName
    }

}
