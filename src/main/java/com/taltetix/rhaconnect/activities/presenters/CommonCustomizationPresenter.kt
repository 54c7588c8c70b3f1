/*
 * Passes packets into the GAIA send queue and handles GAIA packets that the service delivers as
 * messages with what == 3. A packet with the response bit 0x8000 goes to the RHAP handler chosen
 * from its bytes. A notification (bit 0x40) from vendor 1636 with a master/slave status updates
 * DeviceData and asks the view to refresh bud connectivity. Notifications from other vendors, and
 * packets with neither bit, are logged and raised as hard errors.
 */
package com.taltetix.rhaconnect.activities.presenters

import android.os.Message

import com.taltetix.rhaconnect.activities.contracts.CommonCustomizationContract
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.orZero
import com.taltetix.rhaconnect.utils.RhaPacket
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapUtils

import timber.log.Timber

class CommonCustomizationPresenter : ServicePresenter<CommonCustomizationContract.View>(),
    CommonCustomizationContract.Presenter {
    /**
     * Only logs and appends; when queued packets are sent depends on the base presenter's queue.
     */
    override fun addPacketToGaiaQueue(packet: RhaPacket) {
        Timber.d("GaiaQueue: added packet ${ByteArrayUtils.byteArrayToHexString(packet.gaiaPacket)}")
        gaiaQueue.add(packet)
    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            // Any other message code keeps the base presenter's handling.
            3 -> handlePacket(msg)
            else -> super.handleMessageFromService(msg)
        }
    }

    /**
     * Handles a GAIA packet received from the service: responses are passed to the matching RHAP handler
     * (onReceiveRHAPPacket), master/slave notifications update the bud status
     */
    private fun handlePacket(msg: Message) {
        (msg.obj as? ByteArray).let { gaiaPacket ->
            if (gaiaPacket == null) {
                // The as? cast also gives null when obj is not a ByteArray, so both cases are
                // logged and dropped without raising an error.
                Tracking.logException(
                    null,
                    "CommonCustomizationPresenter handlePacket data is null or empty",
                    null
                )
                return
            }

            // When parsing fails this is null, and the packet?.let below skips the packet without
            // logging.
            val packet = Utils.createPacketFromByteArray(gaiaPacket)

            Timber.d("GAIA_PACKET ${ByteArrayUtils.byteArrayToHexString(gaiaPacket)}")

            packet?.let { pkt ->
                when {
                    // check for the response bit
                    (pkt.commandId and 0x8000) == 0x8000 -> {
                        // The response test comes first, so a packet with both bits set is handled
                        // as a response. A null handler drops it.
                        getRhapHandlerInterface(gaiaPacket)?.onReceiveRHAPPacket(
                            gaiaPacket
                        )
                    }
                    // handle notification
                    (pkt.commandId and 0x40) == 0x40 -> {
                        if (pkt.vendorId == 1636) {
                            when (pkt.commandId) {
                                // Other notification commands from this vendor match no branch and
                                // are ignored.
                                Commands.NOTIFICATION_MASTER_SLAVE_STATUS_CHANGE -> {
                                    val payload = pkt.payload

                                    DeviceData.let { data ->
                                        data.isLeftBudMaster = payload?.get(0)?.toInt().orZero() == 0
                                        data.isRightBudMaster = payload?.get(0)?.toInt().orZero() == 1
                                        data.isSlaveBudConnected =
                                            payload?.get(1)?.toInt().orZero() == 1
                                    }

                                    view?.updateBudConnectivityStatus()
                                }
                            }
                        } else {
                            // The command is masked to its low 12 bits only for the log text.
                            Tracking.logException(
                                null,
                                "handleMessageFromService GAIA_PACKET Notification received on incorrect Vendor ${RhapUtils.getGAIACommandToString(
                                    pkt.command and 0xfff
                                )} ${RhapUtils.dumpPacket(
                                    pkt
                                )}",
                                null
                            )
                            // A notification from any other vendor is also reported as a hard
                            // error, not just logged.
                            RhaError.handleError(
                                "Ble.unrecognised packet",
                                RhaError.ErrorType.HARD,
                                0
                            )
                        }
                    }
                    else -> {
                        // Reached when neither the response bit nor the notification bit is set.
                        Tracking.logException(
                            null,
                            "handleMessageFromService GAIA_PACKET received with no response or notification bits set ${RhapUtils.getGAIACommandToString(
                                pkt.commandId
                            )} ${RhapUtils.dumpPacket(pkt)}",
                            null
                        )
                        RhaError.handleError(
                            "Ble.Recived packet has unrecognised format",
                            RhaError.ErrorType.HARD,
                            0
                        )
                    }
                }
            }
        }
    }
}
