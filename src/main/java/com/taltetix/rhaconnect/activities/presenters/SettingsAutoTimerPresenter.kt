/*
 * Presenter for the auto timer setting: it takes service messages 3, 8, 9 and 10 and routes each
 * to its own handler, leaving the rest to ServicePresenter. Received auto timer replies and
 * overwritten or unsent packets are matched through getRhapHandlerInterface, which also removes
 * them from gaiaQueue, and the matching handler callback is invoked. A packet reported as sent for
 * COMMAND_SET_AUTO_TIMER updates the view's toggle from its payload.
 */
package com.taltetix.rhaconnect.activities.presenters

import android.os.Message

import com.taltetix.rhaconnect.activities.contracts.SettingsAutoTimerContract
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapUtils

import timber.log.Timber

class SettingsAutoTimerPresenter : ServicePresenter<SettingsAutoTimerContract.View>(),
    SettingsAutoTimerContract.Presenter {

    override fun handleMessageFromService(msg: Message) {
        Timber.d("Message Handling SettingsAutoTimerPresenter handleMessageFromService ${RhapUtils.dumpMessage(msg)}")
        when (msg.what) {
            // Message 3 never reaches the base class here, so its master and slave status handling
            // does not run.
            3, 8, 9, 10 -> {
                handleGaiaPacketReceived(msg)
            }
            else -> super.handleMessageFromService(msg)
        }
    }

    private fun handleGaiaPacketReceived(msg: Message) {

        Timber.d("Message Handling CommonHomeScreenPresenter handleMessageFromService what ${msg.what} ${RhapUtils.dumpMessage(msg)}")
        when (msg.what) {
            3 -> {
               handlePacket(msg)
            }
            9 -> {
                handleErrorPacketNotSent(msg)
            }
            10 -> {
                handleGaiaPacketSentSuccessfully(msg)
            }
            8 -> {
                handleGaiaPacketOverwritten(msg)
            }
            else -> Timber.d("handleMessageFromService UNKNOWN MESSAGE: ${msg.what}")
        }
    }

    /**
     * Only replies to the auto timer set and get commands are forwarded; a reply with no queued
     * match is dropped silently, while the overwritten and not-sent handlers report that case.
     */
    private fun handlePacket(msg: Message){
        (msg.obj as? ByteArray)?.also { packet ->
            Utils.createPacketFromByteArray(packet)?.let { gaiaPacket ->
                val command = gaiaPacket.commandId and ServicePresenter.COMMAND_MASK//mask out the response bit
                if(command == Commands.COMMAND_SET_AUTO_TIMER || command == Commands.COMMAND_GET_AUTO_TIMER) {
                    getRhapHandlerInterface(packet)?.onReceiveRHAPPacket(packet)
                }
            }
        } ?: Tracking.handleByteCastError(msg, ByteArray::class.java)
    }

    /**
     * An overwritten packet is taken off gaiaQueue by getRhapHandlerInterface and its handler is
     * told through onRemoveRHAPPacket; with no matching entry a SOFT error carrying the command id
     * is raised.
     */
    private fun handleGaiaPacketOverwritten(msg: Message) {
        (msg.obj as? ByteArray)?.also { packet ->
            val gaiaPacket = Utils.createPacketFromByteArray(packet)
            Timber.d("Message Handling GAIA_PACKET_OVERWRITTEN ${ByteArrayUtils.byteArrayToHexString(packet)}")
            if (gaiaPacket != null) {

                var gaiaInterface : RhapHandlerInterface? = null
                getRhapHandlerInterface(packet)?.apply {
                    gaiaInterface = this
                    onRemoveRHAPPacket(packet)
                }
                if (gaiaInterface == null) {
                    RhaError.handleError(
                        "Ble.No interface for packet {CommandId({${gaiaPacket.commandId}" +
                                ")}",
                        RhaError.ErrorType.SOFT,
                    gaiaPacket.commandId
                    )
                }
            }
        } ?: Tracking.handleByteCastError(msg, ByteArray::class.java)
    }

    /**
     * Every unsent packet is reported as a SOFT error first, then its handler, if one is queued,
     * gets onRHAPPacketFailedToSend and its entry leaves gaiaQueue; any exception along this path
     * becomes a SOFT error with code 0.
     */
    private fun handleErrorPacketNotSent(msg: Message) {
        try {
            (msg.obj as? ByteArray)?.also { packet ->
                var gaiaInterface : RhapHandlerInterface? = null
                val gaiaPacket = Utils.createPacketFromByteArray(packet)
                Timber.d("Message Handling GAIA_ERROR_PACKET_NOT_SENT ${ByteArrayUtils.byteArrayToHexString(packet)}")
                RhaError.handleError("Ble.Packet not Sent {CommandId({${gaiaPacket.commandId})}",
                    RhaError.ErrorType.SOFT,
                    gaiaPacket.commandId
                )
                gaiaPacket?.let { packetInterface ->
                    getRhapHandlerInterface(packet)?.apply {
                        gaiaInterface = this
                        onRHAPPacketFailedToSend(packet)
                    }
                    if (gaiaInterface == null) {
                        Tracking.logException(null,"Message Handling handleMessageFromService GAIA_ERROR_PACKET_NOT_SENT gaiaInterface is null")
                        RhaError.handleError("Ble.No interface for packet {CommandId({${packetInterface.commandId}" +
                                ")}",
                            RhaError.ErrorType.SOFT,packetInterface.commandId)
                    }
                }
            } ?: Tracking.handleByteCastError(msg, ByteArray::class.java)
        } catch (exception: Exception) {
            Tracking.logException(null,"Message Handling GAIA_ERROR_PACKET_NOT_SENT Exception $msg")
            RhaError.handleError("Ble.Failed to send packet",
                RhaError.ErrorType.SOFT,0)
        }
    }

    /**
     * Only COMMAND_SET_AUTO_TIMER updates the view, with the sent payload; the packet stays in
     * gaiaQueue because getRhapHandlerInterface is not called here. TypeCastException and
     * IllegalStateException are swallowed without logging, while any other exception is logged and
     * reported as a SOFT error with code 0.
     */
    private fun handleGaiaPacketSentSuccessfully(msg: Message) {
        try {
            (msg.obj as? ByteArray)?.also { packet ->
                val gaiaPacket = Utils.createPacketFromByteArray(packet)
                Timber.d("Message Handling GAIA_PACKET_SENT_SUCCESSFULLY ${ByteArrayUtils.byteArrayToHexString(packet)}")

                when (gaiaPacket.command) {
                    Commands.COMMAND_SET_AUTO_TIMER -> {
                        view?.toggleAutoTimerButton(gaiaPacket.payload)
                       }
                    }
                } ?: Tracking.handleByteCastError(msg, ByteArray::class.java)
        } catch (exception: TypeCastException) {

        } catch (ex: IllegalStateException) {

        } catch (exception: Exception) {
            Tracking.logException(null,"GAIA_PACKET_SENT_SUCCESSFULLY Exception")
            RhaError.handleError("Ble.Packet sent successfully threw exception",
                RhaError.ErrorType.SOFT,0)
        }
    }
}
