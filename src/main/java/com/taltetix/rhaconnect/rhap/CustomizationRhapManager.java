/*
 * Builds customization commands tagged with the vendor ID from DeviceData.protocolInterface and
 * hands them to the base request flow, which reaches the listener through the sendRHAPPacket
 * override together with the handler given at construction. Commands without a payload go straight
 * to createRequest. Commands with a payload are sent only when its length equals
 * BUD_CUSTOMIZATION_PAYLOAD_SIZE. Successful acknowledgements are only logged, and only for
 * CUSTOM_SET.
 */
package com.taltetix.rhaconnect.rhap;

import com.taltetix.rhaconnect.devices.DeviceData;
import com.taltetix.rhaconnect.utils.ByteArrayUtils;
import com.taltetix.rhaconnect.utils.Commands;
import com.taltetix.rhaconnect.utils.Tracking;
import com.taltetix.rhaconnect.utils.Utils;
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface;
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket;

import timber.log.Timber;

public class CustomizationRhapManager extends ManagerBase {

    /**
     * Transport callback that receives each encoded packet this manager sends.
     */
    public interface RhapManagerListener {
        boolean sendRHAPPacket(byte[] rhapPacket, boolean answerNeeded, RhapHandlerInterface rhapHandlerInterface);
    }

    private final RhapManagerListener mListener;
    private final RhapHandlerInterface rhapHandlerInterface;

    public CustomizationRhapManager(RhapManagerListener rhapManagerListener, int rhaVersion, RhapHandlerInterface rhapHandler) {
        super(rhaVersion);
        mListener = rhapManagerListener;
        rhapHandlerInterface = rhapHandler;
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(RhapPacket packet) {
        byte[] payload = packet.getPayload();
        // The first payload byte is read as a status: 0x00 logs "set" and any other value logs
        // "error".
        if (packet.getCommand() == Commands.INSTANCE.getCUSTOM_SET())
            Timber.d("Vendor set custom buds status %s", payload[0] == 0x00 ? "set" : "error");
    }

    public boolean sendCommand(int command){
        RhapPacket rhapPacket = createPacket(command);
        return createRequest(rhapPacket, false);
    }

    public boolean sendCommand(int command, byte[] payload){
        // A length mismatch logs the payload as hex and returns false before any packet is built,
        // so nothing is sent.
        if (payload.length != Commands.INSTANCE.getBUD_CUSTOMIZATION_PAYLOAD_SIZE()) {
            Tracking.INSTANCE.logException("ANCGaiaManager", "sendCommand incorrect payload length " + ByteArrayUtils.INSTANCE.byteArrayToHexString(payload), null);
            return false;
        }
        RhapPacket rhapPacket = createPacket(command, payload);
        return createRequest(rhapPacket, true);
    }
    @Override
    public RhapPacket createPacket(int command, byte[] payload){
        // The vendor ID is read again on every call, so a change to protocolInterface applies to
        // the next packet.
        return Utils.createPacket(DeviceData.protocolInterface.getRhaVendorID(), command, payload, false);
    }

    @Override
    public RhapPacket createPacket(int command){
        return Utils.createPacket(DeviceData.protocolInterface.getRhaVendorID(), command, false);
    }

    @Override
    protected boolean sendRHAPPacket(byte[] rhapPacket, boolean answerNeeded, RhapHandlerInterface rhapHandlerInterface) {
        // Every send ends here, and the listener's return value becomes the result.
        return mListener.sendRHAPPacket(rhapPacket, answerNeeded, rhapHandlerInterface);
    }

    @Override
    protected RhapHandlerInterface getRhapHandlerInterface() {
        return rhapHandlerInterface;
    }
}
