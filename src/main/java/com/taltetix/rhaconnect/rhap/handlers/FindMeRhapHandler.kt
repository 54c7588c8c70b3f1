/*
 * Turns the device's find-me alert tone on and off through a FindMeRhapManager, whose outgoing
 * packets are forwarded to the supplied RhapSendInterface. An isPlaying flag makes sendAlert and
 * cancelAlert do nothing when the alert is already in the requested state. Received, removed and
 * failed packets go to the manager, and timeouts go to the callback.
 */
package com.taltetix.rhaconnect.rhap.handlers

import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.FindMeRhapManager
import com.taltetix.rhaconnect.utils.debugToast
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import timber.log.Timber

class FindMeRhapHandler(
    private val callback: RhapSendInterface
) : FindMeRhapManager.FindMeRhapManagerListener, RhapHandlerInterface {

    private val findMeGaiaManager =
        FindMeRhapManager(this, DeviceData.transportType, this)
    /**
     * The flag changes as soon as the call is made, without waiting for any device reply. It also
     * changes on mock devices, where no tone packet is sent.
     */
    private var isPlaying = false

    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean {
        return callback.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    fun sendAlert() {
        if (!isPlaying) {
            if (!DeviceData.isMockDevice) {
                DeviceData.protocolInterface.commandFindMe
                findMeGaiaManager?.setFindMeTone(DeviceData.protocolInterface.getFindMeToneHigh)
            }
            isPlaying = true
        }
    }

    fun cancelAlert() {
        if (isPlaying) {
            if (!DeviceData.isMockDevice)
                findMeGaiaManager?.setFindMeTone(DeviceData.protocolInterface.getFindMeToneNone)
            isPlaying = false
        }
    }

    /**
     * Only a debug toast and a log entry are produced; isPlaying is not reset here.
     */
    override fun onFindMeRemoteNotSupported() {
        debugToast("Not Supported")
        Timber.d("FindMeGaiaHandler, findMeRemote Not Supported")
    }

    override fun onFindMeRemoteSupported() {
        Timber.d("FindMeGaiaHandler, findMeRemote Supported")
    }

    override fun onReceiveRHAPPacket(data: ByteArray): Int {
        return findMeGaiaManager.onReceiveGAIAPacket(data)
    }

    override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
        return findMeGaiaManager.onRemoveRHAPPacket(data)
    }

    /**
     * A failed send is handled the same way as a removal, with no retry and no change to
     * isPlaying.
     */
    override fun onRHAPPacketFailedToSend(data: ByteArray): Boolean {
        return findMeGaiaManager.onRemoveRHAPPacket(data)
    }

    override fun onRHAPPacketTimeout(data: ByteArray) {
        callback.onRhapPacketTimeout(data)
    }
}
