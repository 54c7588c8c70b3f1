/*
 * Presenter for the assistant setting screen: it takes service message 3, hands replies to the
 * assistant set and get commands to the handler queued when the request was sent, and passes every
 * other message to ServicePresenter.
 */
package com.taltetix.rhaconnect.activities.presenters

import android.os.Message

import com.taltetix.rhaconnect.activities.contracts.SettingsAssistantContract
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapUtils

class SettingsAssistantPresenter : ServicePresenter<SettingsAssistantContract.View>(),
    SettingsAssistantContract.Presenter {

    /**
     * Because message 3 is handled entirely here, the base class's master and slave status
     * handling never runs for this presenter.
     */
    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            3 -> {
                handleGaiaPacketReceived(msg)
            }

            else -> super.handleMessageFromService(msg)
        }
    }


    private fun handleGaiaPacketReceived(msg: Message) {
        (msg.obj as? ByteArray)?.also { packet ->
            Utils.createPacketFromByteArray(packet)?.let { gaiaPacket ->
                val command = gaiaPacket.commandId and ServicePresenter.COMMAND_MASK//mask out the response bit
                var gaiaInterface : RhapHandlerInterface? = null
                if(command == Commands.COMMAND_SET_ASSISTANT || command == Commands.COMMAND_GET_ASSISTANT){
                    getRhapHandlerInterface(packet)?.let { packetInterface ->
                        gaiaInterface = packetInterface
                        packetInterface.onReceiveRHAPPacket(packet)
                    }
                    // No queued packet matched this reply, so it is logged and reported as a HARD
                    // error; packets for other commands are ignored without any report.
                    if (gaiaInterface == null) {
                        Tracking.logException(null,"handleMessageFromService GAIA_PACKET gaiaInterface is null for packet ${
                            RhapUtils.getGAIACommandToString(
                                gaiaPacket.commandId
                            )
                        } ${
                            RhapUtils.dumpPacket(
                                gaiaPacket
                            )
                        }")
                        RhaError.handleError("App.No Handler for packet",
                            RhaError.ErrorType.HARD,
                            gaiaPacket.command
                        )
                    }
                }
            }
        } ?: Tracking.handleByteCastError(msg, ByteArray::class.java)
    }

}
