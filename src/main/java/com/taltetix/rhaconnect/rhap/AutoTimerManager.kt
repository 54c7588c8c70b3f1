package com.taltetix.rhaconnect.rhap

import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RHAP
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket

import timber.log.Timber

class AutoTimerManager(
    private val listener: AutoTimerManager.RhapManagerListener,
    @RHAP.Transport transport: Int,
    private val rhapHandlerInterface: RhapHandlerInterface
) : ManagerBase(transport)  {

    interface RhapManagerListener {
        fun onSetLastAutoTimerState()
        fun onGetAutoTimerState(autoTimerState: Int)
        fun onSetAutoTimerState()
        fun sendRHAPPacket(
            packet: ByteArray,
            isOverwritable: Boolean,
            rhapHandlerInterface: RhapHandlerInterface
        ): Boolean
    }

    fun getAutoTimer() {
        Timber.d("getAutoTimer")
        val packet: RhapPacket = Utils.createPacket(1636, Commands.COMMAND_GET_AUTO_TIMER, false)
        createRequest(packet, false)
    }

    fun setAutoTimer(payLoad: Int) {
        Timber.d("setAutoTimer")
        var payload = ByteArray(1);
        payload[0]= payLoad.toByte();
        val packet: RhapPacket =
            Utils.createPacket(
                1636,
                Commands.COMMAND_SET_AUTO_TIMER,
                payload,
                false
            )
        createRequest(packet, true)
    }

    /**
     * Handles a successful acknowledgement received from the earbud
     *
     * @param packet packet received
     */
    override fun receiveSuccessfulAcknowledgement(packet: RhapPacket) {
        when (packet.getCommand()) {
            Commands.COMMAND_GET_AUTO_TIMER -> receivePacketGetAutoTimer(packet)
            Commands.COMMAND_SET_AUTO_TIMER -> receivePacketSetAutoTimer()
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

    /**
     * Parse response of #getAutoTimer request
     *
     * @param rhapPacket packet received
     */
    private fun receivePacketGetAutoTimer(rhapPacket: RhapPacket) {
        val payload: ByteArray = rhapPacket.getPayload()
        // Check payload error
        if (payload.size > 1) {
            listener.onGetAutoTimerState(payload[1].toInt())
        } else {
            RhaError.handleError(
                130,
                RhaError.ErrorType.SOFT,
                rhapPacket.getCommandId(),
                null
            )
        }
    }

    /**
     * Parse response of #setAutoTimer request
     */
    private fun receivePacketSetAutoTimer() {
        listener.onSetAutoTimerState()
    }

    companion object {
        protected val TAG = AutoTimerManager::class.java.simpleName
    }


}
