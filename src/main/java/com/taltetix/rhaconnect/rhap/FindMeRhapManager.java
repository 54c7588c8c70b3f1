/*
 * Sends find-me requests, each carrying a one-byte payload: an alert level under command 555 and a
 * tone under the protocol's find-me command. Acknowledgements for 555 decide whether the remote
 * supports the feature, reported through onFindMeRemoteSupported or onFindMeRemoteNotSupported.
 * Encoded packets go out through the listener with the handler given at construction.
 */
package com.taltetix.rhaconnect.rhap;

import com.taltetix.rhaconnect.devices.DeviceData;
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface;
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket;

public class FindMeRhapManager extends ManagerBase {

    public interface FindMeRhapManagerListener {
        void onFindMeRemoteSupported();
        void onFindMeRemoteNotSupported();
        /**
         * Takes a boxed Boolean, so the primitive answerNeeded is autoboxed when this is called.
         */
        boolean sendRHAPPacket(byte[] rhapPacket, Boolean answerNeeded, RhapHandlerInterface rhapHandlerInterface);
    }

    private final FindMeRhapManagerListener mListener;
    private final RhapHandlerInterface rhapHandlerInterface;

    public FindMeRhapManager(FindMeRhapManagerListener rhapManagerListener, int rhaVersion, RhapHandlerInterface rhapHandler) {
        super(rhaVersion);
        mListener = rhapManagerListener;
        rhapHandlerInterface = rhapHandler;
    }

    @Override
    protected boolean manageReceivedPacket(RhapPacket packet) {
        // Returns false for every received packet, as ManagerBase does.
        return false;
    }

    @Override
    protected void receiveSuccessfulAcknowledgement(RhapPacket packet) {
        // 555: set "find my remote" alert level
        if (packet.getCommand() == 555) {
            mListener.onFindMeRemoteSupported();
        }
    }

    @Override
    protected void receiveUnsuccessfulAcknowledgement(RhapPacket packet) {
        // This override does not call the parent, so ManagerBase's error reporting never runs for
        // this manager, and failures of other commands are silently dropped.
        if (packet.getCommand() == 555)
            mListener.onFindMeRemoteNotSupported();
    }

    @Override
    protected boolean sendRHAPPacket(byte[] rhapPacket, boolean answerNeeded, RhapHandlerInterface rhapHandlerInterface) {
        return mListener.sendRHAPPacket(rhapPacket, answerNeeded, rhapHandlerInterface);
    }

    @Override
    protected RhapHandlerInterface getRhapHandlerInterface() {
        return rhapHandlerInterface;
    }

    public void setFindMyRemoteAlertLevel(byte level) {
        RhapPacket rhapPacket = createPacket(555, new byte[]{level});
        createRequest(rhapPacket, true);
    }

    public void setFindMeTone(byte tone) {
        byte[] payload = new byte[]{tone};
        // The tone command ID comes from protocolInterface, and its acknowledgements trigger no
        // listener callback.
        RhapPacket rhapPacket = createPacket(DeviceData.protocolInterface.getCommandFindMe(), payload);
        createRequest(rhapPacket, true);
    }
}
