/*
 * Forwards wear-detection packets received from the service (message code 3) to the handler
 * interface found for their bytes, and passes other codes to ServicePresenter. After msg.obj is
 * parsed, the command id with bit 15 masked off must be the set or get wear-detection command.
 * Other commands and unparseable bytes are ignored, and a non-ByteArray obj is reported through
 * Tracking.
 */
package com.taltetix.rhaconnect.activities.presenters

import android.os.Message

import com.taltetix.rhaconnect.activities.contracts.SettingsWearDetectionContract
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapUtils

class SettingsWearDetectionPresenter :
    ServicePresenter<SettingsWearDetectionContract.View>(),
    SettingsWearDetectionContract.Presenter {

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            3 -> handleGaiaPacketReceived(msg)
            else -> super.handleMessageFromService(msg)
        }
    }

    private fun handleGaiaPacketReceived(msg: Message) {
        if (msg.obj is ByteArray) {
            val byteArray = msg.obj as ByteArray

            Utils.createPacketFromByteArray(byteArray)?.let {
                when (it.commandId.and(0x7FFF)) {
                    Commands.COMMAND_SET_WEAR_DETECTION, Commands.COMMAND_GET_WEAR_DETECTION -> {
                        val gaiaInterface = getRhapHandlerInterface(byteArray)
                        gaiaInterface?.onReceiveRHAPPacket(byteArray) ?: run {
                            Tracking.logException(null,
                                "handleMessageFromService GAIA_PACKET gaiaInterface is null for packet ${RhapUtils.getGAIACommandToString(it.commandId)} ${RhapUtils.dumpPacket(it)}",
                                null
                            )
                            // With no handler, the packet is logged and also reported as a HARD
                            // error keyed by packet.command, the only hard error raised among
                            // these presenters.
                            RhaError.handleError("App.No Handler for packet", RhaError.ErrorType.HARD, it.command)
                        }
                    }
                    else -> {}
                }

            }
        } else {
            Tracking.handleByteCastError(msg, ByteArray::class.java)
        }
    }
}
