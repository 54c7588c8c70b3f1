/*
 * Wraps an EnhancementsManager to read and write cinema and gaming state over RHAP, and does
 * nothing on a mock device. Outgoing packets and timeouts go to the RhapSendInterface callback,
 * while incoming and removed packets go to the manager. The manager is given the constructor
 * listener directly rather than this handler. The override callbacks below relay to mainListeners,
 * which holds that same listener.
 */
package com.taltetix.rhaconnect.rhap.handlers

import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.EnhancementsManager
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

import timber.log.Timber

class EnhancementsHandler(
    private val callback: RhapSendInterface,
    listener: EnhancementsManager.RhapManagerListener
) : RhapHandlerInterface,
    EnhancementsManager.RhapManagerListener {
    private val mainListeners: MutableList<EnhancementsManager.RhapManagerListener> =
        ArrayList()
    /**
     * Assigned in the init block at the end of the class.
     */
    private val manager: EnhancementsManager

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
     * A failed send is logged and then released the same way as a removed packet.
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

    fun getCinemaState() {
        Timber.d("getCinema")

        if (DeviceData.isMockDevice) {
            return
        }


        manager.getCinemaState()
    }

    fun setCinemaState(state: Int) {
        Timber.d("setCinema")

        if (DeviceData.isMockDevice) {
            return
        }

        manager.setCinemaState(state)
    }

    fun getGamingState() {
        Timber.d("getGaming")

        if (DeviceData.isMockDevice) {
            return
        }

        manager.getGamingState()
    }

    fun setGamingState(state: Int) {
        Timber.d("setGaming")

        if (DeviceData.isMockDevice) {
            return
        }

        manager.setGamingState(state)
    }

    /**
     * This and the other three callbacks fan out to every listener in mainListeners, in the order
     * they were added.
     */
    override fun onSetCinemaState() {
        for (listener in mainListeners) {
            listener.onSetCinemaState()
        }
    }

    override fun onGetCinemaState(state: Int) {
        for (listener in mainListeners) {
            listener.onGetCinemaState(state)
        }
    }

    override fun onSetGamingState() {
        for (listener in mainListeners) {
            listener.onSetGamingState()
        }
    }

    override fun onGetGamingState(state: Int) {
        for (listener in mainListeners) {
            listener.onGetGamingState(state)
        }
    }

    /**
     * Kotlin runs initializers in textual order, so mainListeners already exists when this block
     * adds the listener.
     */
    init {
        this.manager = EnhancementsManager(listener, DeviceData.transportType, this)
        mainListeners.add(listener)
    }
}
