// Stand-in for the vendor's RHAP library (not available to this build), written from the project's callers.
// A packet: 16-bit vendor id, 16-bit command id (bit 0x8000 = response/acknowledgement), payload.
// For an acknowledgement payload[0] is the status and the data follows. Subclasses frame it per transport.
package com.rha_connect.qualcomm.qti.libraries.rhap.packets;

import com.rha_connect.qualcomm.qti.libraries.rhap.RHAP;
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapException;

public abstract class RhapPacket {

    public static final int RESPONSE_BIT = 0x8000;
    public static final int COMMAND_MASK = 0x7FFF;
    public static final int COMMAND_REGISTER_NOTIFICATION = 0x4001;
    public static final int COMMAND_CANCEL_NOTIFICATION = 0x4002;
    public static final int COMMAND_EVENT_NOTIFICATION = 0x4003;

    /** Length of vendor id + command id. */
    static final int HEADER_LENGTH = 4;

    private int mVendorId;
    private int mCommandId;
    private byte[] mPayload = new byte[0];

    /** The whole packet as sent or received; built from the fields on first use. */
    public byte[] mBytes;

    protected RhapPacket() {
    }

    protected RhapPacket(int vendorId, int commandId, byte[] payload) {
        mVendorId = vendorId & 0xFFFF;
        mCommandId = commandId & 0xFFFF;
        mPayload = payload != null ? payload : new byte[0];
    }

    /**
     * Reads a received packet whose vendor id starts at {@code offset}. Never throws: bytes too short for a
     * header give vendor 0, command 0 and an empty payload.
     */
    protected RhapPacket(byte[] bytes, int offset) {
        mBytes = bytes;
        if (bytes == null || bytes.length < offset + HEADER_LENGTH) {
            return;
        }
        mVendorId = ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
        mCommandId = ((bytes[offset + 2] & 0xFF) << 8) | (bytes[offset + 3] & 0xFF);
        int start = offset + HEADER_LENGTH;
        mPayload = new byte[bytes.length - start];
        System.arraycopy(bytes, start, mPayload, 0, mPayload.length);
    }

    /** Builds the wire bytes of a packet with this packet's vendor, the given command and payload. */
    public abstract byte[] buildBytes(int commandId, byte[] payload);

    /** vendorHi vendorLo commandHi commandLo payload... */
    protected byte[] buildRhapBytes(int commandId, byte[] payload) {
        int length = payload != null ? payload.length : 0;
        byte[] bytes = new byte[HEADER_LENGTH + length];
        bytes[0] = (byte) (mVendorId >> 8);
        bytes[1] = (byte) mVendorId;
        bytes[2] = (byte) (commandId >> 8);
        bytes[3] = (byte) commandId;
        if (length > 0) {
            System.arraycopy(payload, 0, bytes, HEADER_LENGTH, length);
        }
        return bytes;
    }

    public byte[] getBytes() {
        if (mBytes == null) {
            mBytes = buildBytes(mCommandId, mPayload);
        }
        return mBytes;
    }

    public int getVendorId() {
        return mVendorId;
    }

    public void setVendorId(int vendorId) {
        mVendorId = vendorId & 0xFFFF;
        mBytes = null;
    }

    /** The full 16-bit command field, response bit included. */
    public int getCommandId() {
        return mCommandId;
    }

    public void setCommandId(int commandId) {
        mCommandId = commandId & 0xFFFF;
        mBytes = null;
    }

    /** The command without the response bit. */
    public int getCommand() {
        return mCommandId & COMMAND_MASK;
    }

    public boolean isAcknowledgement() {
        return (mCommandId & RESPONSE_BIT) != 0;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public void setPayload(byte[] payload) {
        mPayload = payload != null ? payload : new byte[0];
        mBytes = null;
    }

    /** For an acknowledgement the status byte (0 = success), otherwise -1. */
    public int getStatus() {
        return isAcknowledgement() && mPayload.length > 0 ? mPayload[0] & 0xFF : -1;
    }

    /** For an event notification the event id (payload[0]), otherwise -1. */
    public int getEvent() {
        return getCommand() == COMMAND_EVENT_NOTIFICATION && mPayload.length > 0 ? mPayload[0] & 0xFF : -1;
    }

    /**
     * Builds a register or cancel notification request for one event: payload [event] + data, framed for the
     * given transport.
     */
    public static RhapPacket buildGaiaNotificationPacket(int vendor, int command, @RHAP.NotificationEvents int event,
                                                         byte[] data, @RHAP.Transport int transport)
            throws RhapException {
        if (command != COMMAND_REGISTER_NOTIFICATION && command != COMMAND_CANCEL_NOTIFICATION) {
            throw new RhapException("Not a notification command: 0x" + Integer.toHexString(command));
        }
        if (event < 0 || event > 0xFF) {
            throw new RhapException("Event out of range: " + event);
        }
        int length = data != null ? data.length : 0;
        byte[] payload = new byte[1 + length];
        payload[0] = (byte) event;
        if (length > 0) {
            System.arraycopy(data, 0, payload, 1, length);
        }
        return transport == RHAP.Transport.BLE ? new RhapPacketBLE(vendor, command, payload)
                : new RhapPacketBREDR(vendor, command, payload);
    }
}
