/*
 * The outward channel for the handlers in this package. Each handler forwards outgoing packets,
 * with their isOverwritable flag and handler, and packet timeouts through it.
 */
package com.taltetix.rhaconnect.rhap.handlers

import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

interface RhapSendInterface {
    fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean

    fun onRhapPacketTimeout(data: ByteArray)

}
