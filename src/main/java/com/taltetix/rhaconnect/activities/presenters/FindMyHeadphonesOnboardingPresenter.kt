package com.taltetix.rhaconnect.activities.presenters

import android.os.Message
import com.taltetix.rhaconnect.activities.contracts.FindMyHeadphonesOnboardingContract
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.PacketList
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import timber.log.Timber

class FindMyHeadphonesOnboardingPresenter :
    ServicePresenter<FindMyHeadphonesOnboardingContract.View>(),
    FindMyHeadphonesOnboardingContract.Presenter {
    /**
     * This is the message passed from the Service.
     * The message type is taken from msg.what.
     *
     *
     * We will need to handle the specific messages in the
     * separate methods.
     *
     * @param msg contains the data element that we need to parse.
     */
    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            0 -> {
                handleConnectionStateChanged(msg)
            }
            3 -> handleGaiaPacketReceived(msg)
        }
    }

    fun isConnected(): Boolean {
        return DeviceData.isLeftBudConnected() || DeviceData.isRightBudConnected()
    }

    /**
     * Handle the case when we receive a GAIA Packet from the service. Only packets with the
     * 0x8000 bit set are passed on to the handler.
     *
     * @param msg contains the information of the device
     */
    private fun handleGaiaPacketReceived(msg: Message) {
        val packet = msg.obj as? ByteArray?
        if (packet != null) {
            val rhapPacket =
                Utils.createPacketFromByteArray(packet)
            if (rhapPacket != null && (rhapPacket.commandId and 0x8000) == 0x8000) {
                // get command wrapper
                val handler =
                    getRhapHandlerInterface(packet)
                if (handler != null) {
                    handler.onReceiveRHAPPacket(packet)
                    PacketList.addPacket(2, packet)
                }
            }
        } else {
            Tracking.handleByteCastError(msg, ByteArray::class.java)
        }
    }

    /**
     * Handle the case when we receive a connection state notification from the service.
     *
     * @param msg contains the information of the device
     */
    private fun handleConnectionStateChanged(msg: Message) {
        when (msg.obj as? Int) {
            2 -> {
                Timber.d("handleConnectionStateChanged() connectionStatusChange connected")
                view?.handleConnectionStatusUI(true)
            }
            0 -> {
                Timber.d("handleConnectionStateChanged() connectionStatusChange disconnected")
                view?.handleConnectionStatusUI(isConnected = false)
            }
        }
    }
}
