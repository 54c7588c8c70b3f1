/*
 * Connects wear-detection requests and replies to the packet transport. Incoming, removed and
 * failed packets go to a WearDetectionManager, while outgoing packets and timeouts go to the
 * RhapSendInterface callback. The handler passes itself to the manager as its third constructor
 * argument. It also implements the manager's listener interface and relays both state callbacks to
 * each entry in its list. The get and set requests reach the manager only when DeviceData does not
 * report a mock device.
 */
package com.taltetix.rhaconnect.rhap.handlers

import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.WearDetectionManager
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import timber.log.Timber

class WearDetectionHandler(
    private val callback: RhapSendInterface,
    listener: WearDetectionManager.RhapManagerListener,
): RhapHandlerInterface,
    WearDetectionManager.RhapManagerListener
{
    // Targets for the relayed state callbacks; the shown code fills it only in init, with the
    // constructor's listener, which is also handed straight to the manager.
    private val mainListeners: MutableList<WearDetectionManager.RhapManagerListener> = mutableListOf()
    // Built once, with DeviceData.transportType as read when this handler is constructed.
    private val manager: WearDetectionManager = WearDetectionManager(listener, DeviceData.transportType, this)

    init {
        mainListeners.add(listener)
    }

    override fun onReceiveRHAPPacket(data: ByteArray): Int {
        // The manager's Int result is returned unchanged.
        return manager.onReceiveGAIAPacket(data)
    }

    override fun onRemoveRHAPPacket(data: ByteArray) = manager.onRemoveRHAPPacket(data)

    override fun onRHAPPacketTimeout(data: ByteArray) = callback.onRhapPacketTimeout(data)

    // A packet that failed to send is dropped from the manager the same way as an explicit
    // removal, and that result is returned.
    override fun onRHAPPacketFailedToSend(data: ByteArray): Boolean {
        Timber.d("onGAIAPacketFailedToSend")
        return manager.onRemoveRHAPPacket(data)
    }

    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ) = callback.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)

    override fun onSetWearDetectionState() {
        Timber.d("onSetWearDetectionState listeners %s", mainListeners.size)
        for(item in mainListeners) {
            item.onSetWearDetectionState()
        }
    }

    override fun onGetWearDetectionState(smartAssistantState: Int) {
        Timber.d("onGetWearDetectionState listeners %s", mainListeners.size)
        for(item in mainListeners) {
            item.onGetWearDetectionState(smartAssistantState)
        }
    }

    fun getWearDetection() {
        Timber.d("getWearDetection")
        if(DeviceData.isMockDevice){
            // mock devices get no request
        }
        else {
            manager.getWearDetection()
        }
    }

    fun setWearDetection(state: Int) {
        Timber.d("setWearDetection")
        if(DeviceData.isMockDevice){
            // mock devices get no request
        }
        else {
            manager.setWearDetection(state)
        }
    }
}
