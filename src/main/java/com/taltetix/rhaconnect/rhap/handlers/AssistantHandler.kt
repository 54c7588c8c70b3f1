/*
 * Bridges AssistantManager to the transport for the smart-assistant feature. It acts as the
 * manager's RhapHandlerInterface: incoming bytes and removals go to the manager, while outgoing
 * packets and timeouts go to the callback. When DeviceData reports a mock device, the get and set
 * calls never reach the manager. Results reported to this handler are fanned out to every listener
 * in mainListeners.
 */
package com.taltetix.rhaconnect.rhap.handlers

import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.AssistantManager
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import timber.log.Timber
import java.util.ArrayList

class AssistantHandler(
    private val callback: RhapSendInterface,
    listener: AssistantManager.RhapManagerListener
) : RhapHandlerInterface, AssistantManager.RhapManagerListener {
    /**
     * No method in this class adds to the list, so it holds only the constructor's listener.
     */
    private val mainListeners: MutableList<AssistantManager.RhapManagerListener> = ArrayList()
    /**
     * The manager reports to the original listener directly and uses this handler as its handler
     * interface. DeviceData.transportType is read once, when the handler is built.
     */
    private val manager = AssistantManager(listener, DeviceData.transportType, this)

    init {
        mainListeners.add(listener)
    }

    override fun onReceiveRHAPPacket(data: ByteArray): Int {
        // The manager parses the bytes and its integer result is passed back to the caller
        // unchanged.
        return manager.onReceiveGAIAPacket(data)
    }

    override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
        return manager.onRemoveRHAPPacket(data)
    }

    /**
     * Timeouts bypass the manager and go straight to the callback.
     */
    override fun onRHAPPacketTimeout(data: ByteArray) {
        callback.onRhapPacketTimeout(data)
    }

    /**
     * A packet that could not be sent is dropped from the manager in the same way as a removed
     * one.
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

    fun getSmartAssistant() {
        Timber.d("getSmartAssistant")
        // With a mock device nothing is requested, so no listener is called.
        if (DeviceData.isMockDevice) {
            return
        }
        manager.getSmartAssistant()
    }

    fun setSmartAssistant(smartAssistantState: Int) {
        Timber.d("setSmartAssistant")
        // The mock path reports the requested value back as if it had been read from the device.
        if (DeviceData.isMockDevice) {
            onGetSmartAssistantState(smartAssistantState)
            return
        }
        manager.setSmartAssistant(smartAssistantState)
    }

    override fun onSetSmartAssistantState() {
        Timber.d("onBatteryLevels listeners " + mainListeners.size)

        for (l in mainListeners) {
            l.onSetSmartAssistantState()
        }
    }

    /**
     * Each registered listener receives the same state value, in list order.
     */
    override fun onGetSmartAssistantState(smartAssistantState: Int) {
        Timber.d("onBatteryLevels listeners " + mainListeners.size)

        for (l in mainListeners) {
            l.onGetSmartAssistantState(smartAssistantState)
        }
    }
}
