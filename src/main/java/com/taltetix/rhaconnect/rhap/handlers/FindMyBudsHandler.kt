/*
 * Connects a FindMyBudsManager to the packet transport. Received, removed and failed packets go to
 * the manager, while outgoing packets and timeouts go to the supplied RhapSendInterface.
 */
package com.taltetix.rhaconnect.rhap.handlers

import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.FindMyBudsManager
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import timber.log.Timber

class FindMyBudsHandler(
    private val callback: RhapSendInterface,
    listener: FindMyBudsManager.RhapManagerListener
) : RhapHandlerInterface, FindMyBudsManager.RhapManagerListener {

    /**
     * The caller's listener is passed to the manager instead of this handler, so the manager's
     * callbacks go straight to that listener and not through this class.
     */
    private val manager = FindMyBudsManager(listener, DeviceData.transportType, this)
    /**
     * The init block adds the constructor's listener to this list.
     */
    private val mainListeners: MutableList<FindMyBudsManager.RhapManagerListener> = mutableListOf()

    init {
        mainListeners.add(listener)
    }

    override fun onReceiveRHAPPacket(data: ByteArray): Int {
        return manager.onReceiveGAIAPacket(data)
    }

    override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
        return manager.onRemoveRHAPPacket(data)
    }

    override fun onRHAPPacketTimeout(data: ByteArray) {
        callback.onRhapPacketTimeout(data)
    }

    /**
     * A failed send is logged and then treated the same as a removal.
     */
    override fun onRHAPPacketFailedToSend(data: ByteArray): Boolean {
        Timber.d("onGAIAPacketFailedToSend")
        return manager.onRemoveRHAPPacket(data)
    }

    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean {
        return callback.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

}
