/*
 * Drives the master and slave share switches. sendMasterShare and sendSlaveShare turn the Boolean
 * into a status number and send it through ShareManager under two fixed command ids. On a mock
 * device they skip sending and report the new state to listeners at once, as if the device had
 * answered. Packets coming back go to the manager, which was given this handler as its first and
 * third argument, while outgoing packets and timeouts pass through to the callback. Results
 * arriving in onSetMasterStatus and onSetSlaveStatus are relayed to every registered listener.
 */
package com.taltetix.rhaconnect.rhap.handlers

import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.ShareManager
import com.taltetix.rhaconnect.utils.then
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import timber.log.Timber

class ShareRhapHandler (private val callback: RhapSendInterface) : RhapHandlerInterface, ShareManager.RhapManagerListener {

    private val shareListeners = ArrayList<RhaShareRhapManagerListener>()
    private val manager = ShareManager(this, DeviceData.transportType, this)


    fun addListener(listener: RhaShareRhapManagerListener) {
        shareListeners.add(listener)
    }

    fun removeListener(listener: RhaShareRhapManagerListener) {
        shareListeners.remove(listener)
    }

    /**
     * Declares the same five operations that this class exposes publicly, though this class does
     * not implement it.
     */
    interface ShareGaiaInterface {
        fun onRemoveRHAPPacket(data: ByteArray): Boolean
        fun sendMasterShare(onOff: Boolean): Boolean
        fun sendSlaveShare(onOff: Boolean): Boolean
        fun addListener(listener: RhaShareRhapManagerListener)
        fun removeListener(listener: RhaShareRhapManagerListener)
    }

    /* Share commands; a mock device reports the new status straight back */
    fun sendMasterShare(onOff: Boolean): Boolean {
        // The Elvis operator supplies 0 whenever then returns null.
        val status = onOff.then(1) ?: 0
        return if (DeviceData.isMockDevice) {
            // The mock path runs the listener dispatch synchronously, so listeners hear of the
            // change before this returns true.
            onSetMasterStatus(onOff)
            true
        } else {
            manager.sendCommand(37, status)
        }
    }

    fun sendSlaveShare(onOff: Boolean): Boolean {
        val status = onOff.then(1) ?: 0
        return if (DeviceData.isMockDevice) {
            onSetSlaveStatus(onOff)
            true
        } else {
            manager.sendCommand(38, status)
        }
    }

    /* RHAPHandler Interface */
    override fun onReceiveRHAPPacket(data: ByteArray): Int {
        return manager.onReceiveGAIAPacket(data)
    }

    override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
        return manager.onRemoveRHAPPacket(data)
    }

    override fun onRHAPPacketTimeout(data: ByteArray) {
        callback.onRhapPacketTimeout(data)
    }

    override fun onRHAPPacketFailedToSend(data: ByteArray): Boolean {
        Timber.d("onGAIAPacketFailedToSend")
        // A failed send is handled the same way as a removal.
        return manager.onRemoveRHAPPacket(data)
    }

    override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface : RhapHandlerInterface): Boolean {
        return callback.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    /* ShareManager listener */
    override fun onSetMasterStatus(onOff: Boolean) {
        Timber.d("onSetMasterStatus listeners " + shareListeners.size)
        for (listener in shareListeners) {
            listener.onSetMasterStatus(onOff)
        }
    }

    override fun onSetSlaveStatus(onOff: Boolean) {
        Timber.d("onSetSlaveStatus listeners " + shareListeners.size)
        for (listener in shareListeners) {
            listener.onSetSlaveStatus(onOff)
        }
    }

    /**
     * Adds nothing to ShareManager.RhapManagerListener; it only narrows which listeners
     * addListener accepts.
     */
    interface RhaShareRhapManagerListener : ShareManager.RhapManagerListener

}
