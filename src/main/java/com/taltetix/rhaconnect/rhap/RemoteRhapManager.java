package com.taltetix.rhaconnect.rhap;

import com.taltetix.rhaconnect.devices.DeviceData;
import com.taltetix.rhaconnect.utils.Commands;
import com.taltetix.rhaconnect.utils.Utils;
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface;
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket;

/**
 * Sends the remote-control (play, pause, skip) operation as the payload of the device's audio
 * control command, with the vendor id of its EQ/audio commands, and reports a device that does
 * not support it.
 */
public class RemoteRhapManager extends ManagerBase {

    public interface RhapManagerListener {
        boolean sendRHAPPacket(byte[] rhapPacket, boolean isOverwritable, RhapHandlerInterface rhapHandlerInterface);
        void onRemoteControlNotSupported();
    }

    private final RhapManagerListener mListener;
    private final RhapHandlerInterface rhapHandlerInterface;

    public RemoteRhapManager(RhapManagerListener rhapManagerListener, int transport, RhapHandlerInterface rhapHandler) {
        super(transport);
        mListener = rhapManagerListener;
        rhapHandlerInterface = rhapHandler;
    }

    public boolean sendControlCommand(int command) {
        RhapPacket packet = Utils.createPacket(DeviceData.protocolInterface.getEqVendorID(),
                Commands.INSTANCE.getAUDIO_GET_COMMAND(), new byte[]{(byte) command}, false);
        return createRequest(packet, false);
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(RhapPacket packet) {
        // The operation was carried out; the play state follows as a notification
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(RhapPacket packet) {
        if (packet.getStatus() == 1) {
            mListener.onRemoteControlNotSupported();
        } else {
            super.receiveUnsuccessfulAcknowledgement(packet);
        }
    }

    @Override
    protected boolean sendRHAPPacket(byte[] rhapPacket, boolean isOverwritable, RhapHandlerInterface rhapHandlerInterface) {
        return mListener.sendRHAPPacket(rhapPacket, isOverwritable, rhapHandlerInterface);
    }

    @Override
    protected RhapHandlerInterface getRhapHandlerInterface() {
        return rhapHandlerInterface;
    }
}
