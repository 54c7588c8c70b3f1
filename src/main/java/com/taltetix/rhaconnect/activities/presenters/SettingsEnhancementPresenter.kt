/*
 * Handles service messages for the enhancement settings screen, where the cinema and gaming modes
 * are set. Message codes 3, 8, 9 and 10 go through handleGaiaPacketReceived to one handler each,
 * and every other code goes to ServicePresenter. Each handler requires msg.obj to be a ByteArray
 * and parses it with Utils.createPacketFromByteArray. Received, overwritten and unsent packets are
 * passed to the handler interface that getRhapHandlerInterface finds for the same bytes. A
 * successfully sent set-cinema or set-gaming packet instead updates the matching toggle on the
 * view.
 */
package com.taltetix.rhaconnect.activities.presenters

import android.os.Message

import com.taltetix.rhaconnect.activities.contracts.SettingsEnhancementContract
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapUtils

import timber.log.Timber

class SettingsEnhancementPresenter :
    ServicePresenter<SettingsEnhancementContract.View>(),
    SettingsEnhancementContract.Presenter {

    /**
     * Any code other than these four, including codes the base class knows, falls through to the
     * superclass.
     */
    override fun handleMessageFromService(msg: Message) {
        Timber.d("Message Handling SettingsAutoTimerPresenter handleMessageFromService ${RhapUtils.dumpMessage(msg)}")
        when (msg.what) {
            3, 8, 9, 10 -> handleGaiaPacketReceived(msg)
            else -> super.handleMessageFromService(msg)
        }
    }

    private fun handleGaiaPacketReceived(msg: Message) {
        Timber.d("Message Handling CommonHomeScreenPresenter handleMessageFromService what ${msg.what} ${RhapUtils.dumpMessage(msg)}")

        when (msg.what) {
            3 -> handlePacket(msg)
            8 -> handleGaiaPacketOverwritten(msg)
            9 -> handleErrorPacketNotSent(msg)
            10 -> handleGaiaPacketSentSuccessfully(msg)
            else -> Timber.d("handleMessageFromService UNKNOWN MESSAGE: ${msg.what}")
        }
    }

    /**
     * Only the four cinema and gaming set/get commands reach a handler interface; other commands,
     * and bytes that do not parse into a packet, are dropped without a log.
     */
    private fun handlePacket(msg: Message) {
        if (msg.obj is ByteArray) {
            val byteArray = msg.obj as ByteArray
            val packet = Utils.createPacketFromByteArray(byteArray)

            if (packet != null) {
                // Masking with 0x7FFF clears bit 15, so 0x8123 and 0x0123 both compare as 0x0123
                // and select the same branch.
                when (packet.commandId.and(0x7FFF)) {
                    Commands.COMMAND_SET_GAMING, Commands.COMMAND_SET_CINEMA, Commands.COMMAND_GET_GAMING, Commands.COMMAND_GET_CINEMA -> {
                        // The raw bytes, not the parsed packet, are used both to find the
                        // interface and to deliver to it; a null interface means the packet is
                        // silently ignored.
                        val rhapHandlerInterface = getRhapHandlerInterface(byteArray)
                        rhapHandlerInterface?.onReceiveRHAPPacket(byteArray)
                    }

                    else -> {}
                }
            }
        } else {
            Tracking.handleByteCastError(msg, ByteArray::class.java)
        }
    }

    /**
     * Unlike handlePacket, no command filter applies here: any parsed packet goes to
     * onRemoveRHAPPacket, and a missing interface is reported as a soft error carrying the command
     * id.
     */
    private fun handleGaiaPacketOverwritten(msg: Message) {
        if (msg.obj is ByteArray) {
            val byteArray: ByteArray = msg.obj as ByteArray

            val packet = Utils.createPacketFromByteArray(byteArray)

            Timber.d("Message Handling GAIA_PACKET_OVERWRITTEN ${ByteArrayUtils.byteArrayToHexString(byteArray)}")

            if (packet != null) {
                val rhapHandlerInterface = getRhapHandlerInterface(byteArray)

                rhapHandlerInterface?.let {
                    it.onRemoveRHAPPacket(byteArray)
                } ?: run {
                    RhaError.handleError(
                        "Ble.No interface for packet {CommandId({${packet.commandId})}",
                        RhaError.ErrorType.SOFT,
                        packet.commandId
                    )
                }
            }
        } else {
            Tracking.handleByteCastError(msg, ByteArray::class.java)
        }
    }

    /**
     * A soft error is reported for each unsent ByteArray packet before its handler interface is
     * told through onRHAPPacketFailedToSend. A missing interface is logged and also reported as a
     * second soft error. Any exception in these steps becomes a generic soft error with command id
     * 0.
     */
    private fun handleErrorPacketNotSent(msg: Message) {
        try {
            if (msg.obj is ByteArray) {
                val byteArray: ByteArray = msg.obj as ByteArray

                val packet = Utils.createPacketFromByteArray(byteArray)

                Timber.d("Message Handling GAIA_ERROR_PACKET_NOT_SENT ${ByteArrayUtils.byteArrayToHexString(byteArray)}")

                RhaError.handleError(
                    "Ble.Packet not Sent {CommandId({${packet.commandId})}",
                    RhaError.ErrorType.SOFT,
                    packet.commandId
                )

                if (packet != null) {
                    val rhapHandlerInterface = getRhapHandlerInterface(byteArray)
                    rhapHandlerInterface?.onRHAPPacketFailedToSend(byteArray) ?: run {
                        Tracking.logException(null,
                            "Message Handling handleMessageFromService GAIA_ERROR_PACKET_NOT_SENT gaiaInterface is null",
                            null
                        )

                        RhaError.handleError(
                            "Ble.No interface for packet {CommandId({${packet.commandId})}",
                            RhaError.ErrorType.SOFT,
                            packet.commandId
                        )
                    }
                }
            } else {
                Tracking.handleByteCastError(msg, ByteArray::class.java)
            }
        } catch (e: Exception) {
            Tracking.logException(null, "Message Handling GAIA_ERROR_PACKET_NOT_SENT Exception $msg", null)
            RhaError.handleError(
                "Ble.Failed to send packet",
                RhaError.ErrorType.SOFT,
                0
            )
        }
    }

    /**
     * The packet payload is passed to the cinema or gaming toggle; other commands do nothing, and
     * nothing happens while no view is attached.
     */
    private fun handleGaiaPacketSentSuccessfully(msg: Message) {
        try {
            if (msg.obj is ByteArray) {
                val byteArray: ByteArray = msg.obj as ByteArray

                val packet = Utils.createPacketFromByteArray(byteArray)

                Timber.d("Message Handling GAIA_PACKET_SENT_SUCCESSFULLY ${ByteArrayUtils.byteArrayToHexString(byteArray)}")
                when (packet.command) {
                    Commands.COMMAND_SET_CINEMA -> view?.toggleCinemaButton(packet.payload)
                    Commands.COMMAND_SET_GAMING -> view?.toggleGamingButton(packet.payload)
                    else -> Unit
                }
            } else {
                Tracking.handleByteCastError(msg, ByteArray::class.java)
            }
        } catch (e: TypeCastException) {
            // Ignored
        } catch (e: IllegalStateException) {
            // Ignored
        } catch (e: Exception) {
            // Reached only for exceptions other than TypeCastException and IllegalStateException,
            // which are swallowed above without logging.
            Tracking.logException(null, "GAIA_PACKET_SENT_SUCCESSFULLY Exception", null)
            RhaError.handleError(
                "Ble.Packet sent successfully threw exception",
                RhaError.ErrorType.SOFT,
                0
            )
        }
    }
}
