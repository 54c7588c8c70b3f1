/*
 * Wraps the wear-detection get and set commands in RHAP packets and turns their successful
 * acknowledgements into listener callbacks. The public methods build a request with
 * Utils.createPacket and queue it through ManagerBase.createRequest. The replies come back later
 * through receiveSuccessfulAcknowledgement, which dispatches on the command id. Sending is not
 * done here: it is delegated to the listener, together with the handler interface supplied at
 * construction.
 */
package com.taltetix.rhaconnect.rhap

import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RHAP
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket
import timber.log.Timber

class WearDetectionManager(
    private val listener: RhapManagerListener,
    @RHAP.Transport transport: Int,
    private val rhapHandlerInterface: RhapHandlerInterface
) : ManagerBase(transport) {

    interface RhapManagerListener {
        fun onGetWearDetectionState(state: Int)

        fun onSetWearDetectionState()

        fun sendRHAPPacket(
            packet: ByteArray,
            isOverwritable: Boolean,
            rhapHandlerInterface: RhapHandlerInterface
        ): Boolean
    }

    override fun receiveSuccessfulAcknowledgement(packet: RhapPacket) {
        val command = packet.getCommand()

        // A get reply carries the current state in its payload, which is decoded before the
        // listener is notified.
        if (command == Commands.COMMAND_GET_WEAR_DETECTION) {
            receivePacketGetWearDetection(packet)
        } else if (command == Commands.COMMAND_GET_WEAR_DETECTION) {
            receivePacketGetAutoPlay(packet)
        } else if (command == Commands.COMMAND_SET_WEAR_DETECTION) {
            receivePacketSetAutoPlay()
        }
    }

    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean {
        // ManagerBase calls this to transmit a packet, and the listener does the actual write.
        return listener.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    override fun getRhapHandlerInterface(): RhapHandlerInterface {
        return this.rhapHandlerInterface
    }

    fun getWearDetection() {
        Timber.d("getWearDetection")
        // The same first argument is used for the set request, so both commands are built against
        // the same value.
        val request = Utils.createPacket(
            1636,
            Commands.COMMAND_GET_WEAR_DETECTION,
            false
        )
        // Not overwritable, so this request is not replaced by a later queued one.
        createRequest(request, false)
    }

    fun setWearDetection(payLoad: Int) {
        Timber.d("setWearDetection")
        // toByte keeps only the low 8 bits, so a payLoad of 257 is sent as 1.
        val buffer = byteArrayOf(payLoad.toByte())
        val request = Utils.createPacket(
            1636,
            Commands.COMMAND_SET_WEAR_DETECTION,
            buffer,
            false
        )
        createRequest(request, false)
    }

    private fun receivePacketGetWearDetection(packet: RhapPacket) {
        val payLoad = packet.getPayload()
        // The state is read from the second payload byte, so a shorter payload throws. Byte.toInt
        // sign-extends, so 0xFF arrives as -1.
        listener.onGetWearDetectionState(payLoad[1].toInt())
    }

    private fun receivePacketGetAutoPlay(packet: RhapPacket) {
        val payLoad = packet.getPayload()
        listener.onGetWearDetectionState(payLoad[1].toInt())
    }

    /**
     * No payload is read, because the acknowledgement itself is the confirmation.
     */
    private fun receivePacketSetAutoPlay() {
        listener.onSetWearDetectionState()
    }
}
