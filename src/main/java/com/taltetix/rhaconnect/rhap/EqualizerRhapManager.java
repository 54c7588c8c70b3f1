/*
 * Builds the EQ preset requests and hands them to ManagerBase.createRequest; outgoing bytes go
 * through the listener's sendRHAPPacket and replies return to the two acknowledgement hooks. The
 * manager keeps no state of its own beyond the listener and handler given to the constructor.
 */
package com.taltetix.rhaconnect.rhap;

import com.taltetix.rhaconnect.utils.Commands;
import com.taltetix.rhaconnect.utils.Utils;
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface;
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket;

/**
 * Sends the EQ preset commands (set: payload [preset], get: reply [status, preset]) with the
 * device's EQ vendor id and reports the read preset to its listener.
 */
public class EqualizerRhapManager extends ManagerBase {

    public interface RhapManagerListener {
        boolean sendRHAPPacket(byte[] rhapPacket, boolean isOverwritable, RhapHandlerInterface rhapHandlerInterface);
        void onGetPreset(int preset);
        void onGetControlActivationState(int control, boolean activated);
        void onControlNotSupported(int control);
    }

    private final RhapManagerListener mListener;
    private final RhapHandlerInterface rhapHandlerInterface;

    public EqualizerRhapManager(RhapManagerListener rhapManagerListener, int transport, RhapHandlerInterface rhapHandler) {
        super(transport);
        mListener = rhapManagerListener;
        rhapHandlerInterface = rhapHandler;
    }

    public boolean setPreset(short vendorId, int preset, boolean isOverwritable, RhapHandlerInterface rhapHandler) {
        // The preset is cast to one byte, so only its low 8 bits are sent: 258 becomes 2.
        RhapPacket packet = Utils.createPacket(vendorId, Commands.INSTANCE.getCOMMAND_SET_EQ_CONTROL(), new byte[]{(byte) preset}, false);
        return createRequest(packet, isOverwritable);
    }

    public boolean getPreset(short vendorId) {
        RhapPacket packet = Utils.createPacket(vendorId, Commands.INSTANCE.getCOMMAND_GET_EQ_CONTROL(), false);
        // Reads are never marked overwritable.
        return createRequest(packet, false);
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(RhapPacket packet) {
        byte[] payload = packet.getPayload();
        // Only a get reply carries a preset, at index 1 after the status byte; shorter payloads
        // and set acknowledgements produce no callback.
        if (packet.getCommand() == Commands.INSTANCE.getCOMMAND_GET_EQ_CONTROL() && payload.length > 1) {
            // The byte is sign-extended, so a preset byte of 0xFF reaches onGetPreset as -1.
            mListener.onGetPreset(payload[1]);
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(RhapPacket packet) {
        // Status 1 reports the command as unsupported to the listener; other failure statuses get
        // the base class handling.
        if (packet.getStatus() == 1) {
            mListener.onControlNotSupported(packet.getCommand());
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
