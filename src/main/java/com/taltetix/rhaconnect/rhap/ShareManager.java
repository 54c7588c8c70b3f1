package com.taltetix.rhaconnect.rhap;

import android.annotation.SuppressLint;

import com.taltetix.rhaconnect.devices.DeviceData;
import com.taltetix.rhaconnect.utils.Utils;
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface;
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("PointlessBitwiseExpression")
public class ShareManager extends ManagerBase {

    @Retention(RetentionPolicy.SOURCE)
    @SuppressLint("ShiftFlags")
    public @interface Controls {

        int KELVIN_MASTER = 0x25;
        int KELVIN_SLAVE = 0x26;
    }

    private final RhapManagerListener listener;
    private final RhapHandlerInterface rhapHandlerInterface;

    /**
     * ShareManager Constructor
     *
     * @param rhapManagerListener The RHAP Manger's Listener
     * @param maxWriteValue       An integer value of maximum data packet size
     * @param handlerInterface    The custom RHAP Handler interface
     */
    public ShareManager(final RhapManagerListener rhapManagerListener, final int maxWriteValue, RhapHandlerInterface handlerInterface) {
        super(maxWriteValue);
        listener = rhapManagerListener;
        rhapHandlerInterface = handlerInterface;
    }

    /**
     * Interface for the RHAP Share Manager
     *
     * <p>Interface methods are used to transmit the data payload to its
     * respective device and belong to the CallBacks for such received data.</p>
     */
    public interface RhapManagerListener {

        /**
         * Exterior Listener method that sends a RHAP Packet
         *
         * @param data             The RHAP Packet data to be transmitted
         * @param transmitUsingAck A boolean flag passed on with the packet
         * @param rhapHandler      The RHAP Handler interface of the manager
         * @return A boolean flag indicating the transmission was successful
         */
        boolean sendRHAPPacket(final byte[] data, final boolean transmitUsingAck, final RhapHandlerInterface rhapHandler);

        /**
         * Exterior Listener method that sets the master status of the device
         *
         * @param response Em8goKelvin Master Status.
         */
        void onSetMasterStatus(boolean response);

        /**
         * Exterior Listener method that sets the EM8go Kelvin Slave Status of the device
         *
         * @param response EM8go Kelvin Slave Status.
         */
        void onSetSlaveStatus(boolean response);
    }

    /**
     * Sends a specific RHAP Packet
     *
     * @param subCmd     An selectable integer target command value
     * @param payloadVal An integer value that will be stored within the packet
     * @return The success state of creating the request
     */
    public boolean sendCommand(final int subCmd, final int payloadVal) {
        return createRequest(createPacket(subCmd, new byte[]{(byte) payloadVal}), false);
    }

    /**
     * When a RHAP packet has been received, the command and response is evaluated and processed
     *
     * <p>A {@link Controls#KELVIN_MASTER} response shows the status of the Kelvin Master,
     * whereas, a {@link Controls#KELVIN_SLAVE} response shows the status of the Kelvin Slave.</p>
     */
    @Override
    protected void receiveSuccessfulAcknowledgement(final RhapPacket rhapPacket) {
        switch (rhapPacket.getCommand()) {
            case Controls.KELVIN_MASTER:
                receiveControlAck(rhapPacket);
                break;
            case Controls.KELVIN_SLAVE:
                receiveControlAck(rhapPacket);
                break;
        }
    }

    /**
     * Creates the RHAP Packet
     *
     * @param cmd     The integer based command for the RHAP Packet
     * @param payload An array of payload data to be packaged into the packet
     * @return The RHAP Packet
     */
    @Override
    public RhapPacket createPacket(int cmd, byte[] payload) {
        return Utils.createPacket(DeviceData.protocolInterface.getRhaVendorID(),
                cmd,
                payload,
                false);
    }

    /**
     * An abstraction method that calls the listener's
     * {@link RhapManagerListener#sendRHAPPacket(byte[], boolean, RhapHandlerInterface)}
     * to transmit a RHAP Data
     *
     * @param packetData         The RHAP packet data to be transmitted
     * @param isResponsePossible A Boolean flag to determine whether a RHAP response is needed
     * @param rhapHandler        The manager's RHAP handler
     * @return A boolean flag indicating the transmission was successful
     */
    @Override
    protected boolean sendRHAPPacket(final byte[] packetData, final boolean isResponsePossible,
                                     final RhapHandlerInterface rhapHandler) {
        return listener.sendRHAPPacket(packetData, isResponsePossible, rhapHandler);
    }

    /**
     * Determines whether the {@link ShareManager} acknowledged the request
     *
     * @param response The received {@link RhapPacket}
     */
    private void receiveControlAck(final RhapPacket response) {
        final byte[] payload = response.getPayload();
        if (payload.length < 2) {
            return;
        }
        final boolean value = (payload[1]) == 0x01;
        switch (response.getCommand()) {
            case Controls.KELVIN_MASTER:
                listener.onSetMasterStatus(value);
                break;
            case Controls.KELVIN_SLAVE:
                listener.onSetSlaveStatus(value);
                break;
        }
    }

    /**
     * Returns the Acknowledgement and Response Interface
     *
     * @return Acknowledgement interface
     */
    @Override
    protected RhapHandlerInterface getRhapHandlerInterface() {
        return rhapHandlerInterface;
    }
}
