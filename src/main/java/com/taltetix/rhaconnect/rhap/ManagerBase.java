/*
 * Shared failure handling for RHAP managers. Failed acknowledgements are mapped by status code to
 * a tracked exception plus an RhaError report of soft or hard severity. Missing acknowledgements
 * and send failures are reported only while the device is connected and not upgrading.
 * manageReceivedPacket returns false for every packet, which the managers shown keep or repeat.
 */
package com.taltetix.rhaconnect.rhap;

import com.taltetix.rhaconnect.devices.DeviceData;
import com.taltetix.rhaconnect.error.RhaError;
import com.taltetix.rhaconnect.utils.Tracking;
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapUtils;
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket;

public abstract class ManagerBase extends ARhapManager {

    /**
     * Tag for the status 1, 3, 5 and 6 logs; the status 0, missing-ack and send-failure logs pass
     * a null tag.
     */
    private static final String TAG = "ManagerBase";


    public ManagerBase(int version) {
        super(version);
    }


    @Override
    protected void receiveUnsuccessfulAcknowledgement(RhapPacket packet) {
        int status = packet.getStatus();
        // Status 1 is reported as SOFT; 3, 5 and 6 as HARD; 0 is flagged as an unexpected call and
        // reported as SOFT. Any other status, such as 2 or 4, matches no case and is neither
        // logged nor reported.
        switch (status) {
            case 0: // success
                Tracking.INSTANCE.logException(null, "receiveUnsuccessfulAcknowledgement should not have called this method", null);
                RhaError.handleError("Ble.Unsuccessful Acknowledgement", RhaError.ErrorType.SOFT, packet.getCommand(), null, packet.mBytes);
                break;

            case 1: // not supported
                Tracking.INSTANCE.logException(TAG, "receiveUnsuccessfulAcknowledgement command not supported, packet " + RhapUtils.dumpPacket(packet), null);
                RhaError.handleError("Ble.Command not supported", RhaError.ErrorType.SOFT, packet.getCommand(), null, packet.mBytes);
                break;
            case 3: // insufficient resources
                Tracking.INSTANCE.logException(TAG, "receiveUnsuccessfulAcknowledgement insufficient resources, packet " + RhapUtils.dumpPacket(packet), null);
                RhaError.handleError("Ble.Insufficient resources", RhaError.ErrorType.HARD, packet.getCommand(), null, packet.mBytes);
                break;
            case 6: // incorrect state
                Tracking.INSTANCE.logException(TAG, "receiveUnsuccessfulAcknowledgement incorrect state, packet " + RhapUtils.dumpPacket(packet), null);
                RhaError.handleError("Ble. Incorrect state", RhaError.ErrorType.HARD, packet.getCommand(), null, packet.mBytes);
                break;
            case 5: // invalid parameter
                Tracking.INSTANCE.logException(TAG, "receiveUnsuccessfulAcknowledgement invalid parameter, packet " + RhapUtils.dumpPacket(packet), null);
                RhaError.handleError("Ble. invalid parameter", RhaError.ErrorType.HARD, packet.getCommand(), null, packet.mBytes);
                break;
        }
    }

    @Override
    protected void hasNotReceivedAcknowledgementPacket(RhapPacket packet) {
        DeviceData deviceData = DeviceData.INSTANCE;
        // While upgrading or disconnected, a missing acknowledgement is ignored. For example, with
        // isUpgrading true nothing is logged.
        if (!deviceData.isUpgrading() && deviceData.isConnected()) {
            Tracking.INSTANCE.logException(null, "hasNotReceivedAcknowledgementPacket for packet " + RhapUtils.dumpPacket(packet), null);
            RhaError.handleError("Ble. Command not acknowledged", RhaError.ErrorType.HARD, packet.getCommand(), null, packet.mBytes);
        }
    }

    @Override
    protected void onSendingFailed(RhapPacket packet) {
        DeviceData deviceData = DeviceData.INSTANCE;
        // Applies the same upgrade and connection guard, so send failures during an upgrade or
        // after a disconnect raise no HARD error.
        if (!deviceData.isUpgrading() && deviceData.isConnected()) {
            Tracking.INSTANCE.logException(null, "onSendingFailed for packet " + RhapUtils.dumpPacket(packet), null);
            RhaError.handleError("Ble. Command failed to send", RhaError.ErrorType.HARD, packet.getCommand(), null, packet.mBytes);
        }
    }

    @Override
    protected boolean manageReceivedPacket(RhapPacket packet) {
        return false;
    }
}
