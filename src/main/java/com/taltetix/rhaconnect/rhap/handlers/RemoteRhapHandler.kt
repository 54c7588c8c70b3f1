/*
 * Carries remote-control commands between the app and the transport. sendControlCommand hands each
 * command to a RemoteRhapManager, which receives this handler as both its first and third
 * argument. Incoming, removed and failed packets go to that manager, while outgoing packets and
 * timeouts pass through to the RhapSendInterface callback. buildMap lets a caller route packets
 * for a command id to this handler, and onRemoteControlNotSupported is relayed to every registered
 * listener.
 */
package com.taltetix.rhaconnect.rhap.handlers

import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.RemoteRhapManager
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

class RemoteRhapHandler (private val callback: RhapSendInterface) : RemoteRhapManager.RhapManagerListener, RhapHandlerInterface {

    private val remoteListeners = ArrayList<RemoteRhapManager.RhapManagerListener>()
    private val remoteGaiaManager = RemoteRhapManager(this, DeviceData.transportType, this)


    /**
     * Writes into the caller's map in place, replacing any handler already stored under that key.
     */
    fun buildMap(map: HashMap<Int, RhapHandlerInterface>) {
        // Registers this handler for the remote control command id
        map[543] = this
    }

    fun addListener(listener: RemoteRhapManager.RhapManagerListener) {
        remoteListeners.add(listener)
    }

    fun removeListener(listener: RemoteRhapManager.RhapManagerListener) {
        remoteListeners.remove(listener)
    }

    fun sendControlCommand(command: Int) {
        // There is no mock-device check here, so the command always goes to the manager.
        remoteGaiaManager.sendControlCommand(command)
    }

    /* RHAPHandler Interface */
    override fun onReceiveRHAPPacket(data: ByteArray): Int {
        return remoteGaiaManager.onReceiveGAIAPacket(data)
    }

    override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
        return remoteGaiaManager.onRemoveRHAPPacket(data)
    }

    override fun onRHAPPacketFailedToSend(data: ByteArray): Boolean {
        // Treated as a removal: failed packets go to the manager's onRemoveRHAPPacket.
        return remoteGaiaManager.onRemoveRHAPPacket(data)
    }

    override fun onRHAPPacketTimeout(data: ByteArray) {
        callback.onRhapPacketTimeout(data)
    }

    override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface : RhapHandlerInterface): Boolean {
        return callback.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    /* RemoteRhapManager listener Interface */
    override fun onRemoteControlNotSupported() {
        // Listeners are called in the order they were added. Adding or removing one from inside
        // this callback would make the ArrayList iterator throw.
        for (listener in remoteListeners) {
            listener.onRemoteControlNotSupported()
        }
    }
}
