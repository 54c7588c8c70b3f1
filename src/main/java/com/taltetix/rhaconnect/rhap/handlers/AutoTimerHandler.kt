/*
 * Bridges AutoTimerManager to the transport for the auto-timer feature. It serves as the manager's
 * RhapHandlerInterface: it routes received and removed packets into the manager, and sends
 * outgoing packets and timeouts to the callback. Mock devices short-circuit the get and set calls.
 * Results reported to the handler are forwarded to each entry in mainListeners. A separate
 * power-off flag is held here for other callers to set and read.
 */
package com.taltetix.rhaconnect.rhap.handlers

import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.AutoTimerManager
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import timber.log.Timber
import java.util.ArrayList

class AutoTimerHandler(
    private val callback: RhapSendInterface,
    listener: AutoTimerManager.RhapManagerListener
) : RhapHandlerInterface, AutoTimerManager.RhapManagerListener {
    /**
     * A plain flag written by setPowerOff and read by getPowerOff; nothing else in this class
     * reads or changes it.
     */
    private var isPoweringOff: Boolean = false
    private val mainListeners: MutableList<AutoTimerManager.RhapManagerListener> = ArrayList()
    /**
     * The manager is given the original listener rather than this handler, plus this handler as
     * its RhapHandlerInterface.
     */
    private val manager = AutoTimerManager(listener, DeviceData.transportType, this)

    init {
        mainListeners.add(listener)
    }

    override fun onReceiveRHAPPacket(data: ByteArray): Int {
        // Received bytes are parsed by the manager and its integer result is returned as is.
        return manager.onReceiveGAIAPacket(data)
    }

    override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
        return manager.onRemoveRHAPPacket(data)
    }

    override fun onRHAPPacketTimeout(data: ByteArray) {
        // Timeouts are passed to the callback, not to the manager.
        callback.onRhapPacketTimeout(data)
    }

    override fun onRHAPPacketFailedToSend(data: ByteArray): Boolean {
        Timber.d("onGAIAPacketFailedToSend")
        // A failed send is handled as a removal of that packet from the manager.
        return manager.onRemoveRHAPPacket(data)
    }

    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean {
        return callback.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    fun getAutoTimer() {
        Timber.d("getAutoTimer")
        // A mock device has nothing to read, so no listener hears back.
        if (DeviceData.isMockDevice) {
            return
        }
        manager.getAutoTimer()
    }

    fun setAutoTimer(autoTimerState: Int) {
        Timber.d("setAutoTimer")
        // The mock path confirms the set without passing any state, unlike AssistantHandler, which
        // echoes the value.
        if (DeviceData.isMockDevice) {
            onSetAutoTimerState()
            return
        }
        manager.setAutoTimer(autoTimerState)
    }

    fun setPowerOff(status: Boolean) {
        isPoweringOff = status
    }

    fun getPowerOff(): Boolean {
        return isPoweringOff
    }

    override fun onSetAutoTimerState() {
        Timber.d("onSetAutoTimer listeners " + mainListeners.size)

        // Each listener is told in list order.
        for (l in mainListeners) {
            l.onSetAutoTimerState()
        }
    }

    override fun onGetAutoTimerState(smartAssistantState: Int) {
        Timber.d("onSetAutoTimer listeners " + mainListeners.size)

        for (l in mainListeners) {
            l.onGetAutoTimerState(smartAssistantState)
        }
    }

    override fun onSetLastAutoTimerState() {
        Timber.d("onSetLastAutoTimerState listeners " + mainListeners.size)

        // This is forwarded unchanged to every registered listener.
        for (l in mainListeners) {
            l.onSetLastAutoTimerState()
        }
    }
}
