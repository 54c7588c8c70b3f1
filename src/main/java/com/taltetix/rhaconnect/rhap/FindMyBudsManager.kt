/*
 * Sends two requests: a query using Commands.COMMAND_GET_WEAR_DETECTION, and an alert command that
 * carries one byte. Both are queued through createRequest as non-overwritable. The listener
 * interface has a single member, sendRHAPPacket, so its only job is to move outgoing bytes.
 */
package com.taltetix.rhaconnect.rhap

import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RHAP
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket

import timber.log.Timber

class FindMyBudsManager(
    private val listener: RhapManagerListener,
    @RHAP.Transport transport: Int,
    private val rhapHandlerInterface: RhapHandlerInterface
) : ManagerBase(transport)  {

    /**
     * The query has no payload. None of the listener's members carries its reply back to callers.
     */
    fun getFindMyBuds() {
        Timber.d("getFindMyBuds")
        val packet: RhapPacket =
            Utils.createPacket(1636, Commands.COMMAND_GET_WEAR_DETECTION, false)
        createRequest(packet, false)
    }

    /**
     * The byte is sent unchanged, so there is no truncation. The command number is the literal 555
     * rather than a Commands constant.
     */
    fun setAlert(payLoad: Byte) {
        Timber.d("setFindMyBuds")
        val packet: RhapPacket =
            Utils.createPacket(1636, 555, byteArrayOf(payLoad), false)
        createRequest(packet, false)
    }

    override fun receiveSuccessfulAcknowledgement(packet: RhapPacket) {
    }
    /**
     * This forwards directly to the listener, and the listener's Boolean is the result.
     */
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

    interface RhapManagerListener {
        fun sendRHAPPacket(
            packet: ByteArray,
            isOverwritable: Boolean,
            rhapHandlerInterface: RhapHandlerInterface
        ): Boolean
    }

    companion object {
        protected val TAG = FindMyBudsManager::class.java.simpleName
    }
}
