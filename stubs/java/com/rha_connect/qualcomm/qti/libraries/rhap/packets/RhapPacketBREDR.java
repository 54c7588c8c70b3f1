// Stand-in for the vendor's RHAP library (not available to this build), written from the project's callers.
// A packet as carried over BR/EDR (RFCOMM): a 4-byte header [0xFF start, version, flags 0, payload length]
// then vendorHi vendorLo commandHi commandLo payload..., no trailer.
package com.rha_connect.qualcomm.qti.libraries.rhap.packets;

public class RhapPacketBREDR extends RhapPacket {

    public static final int HEADER_OFFSET = 4;
    public static final byte START_OF_FRAME = (byte) 0xFF;
    public static final int VERSION = 1;
    public static final int MAX_PAYLOAD_LENGTH = 0xFF;

    public RhapPacketBREDR(int vendorId, int commandId) {
        super(vendorId, commandId, null);
    }

    public RhapPacketBREDR(int vendorId, int commandId, byte[] payload) {
        super(vendorId, commandId, payload);
    }

    /** Reads received bytes; never throws. */
    public RhapPacketBREDR(byte[] bytes) {
        super(bytes, HEADER_OFFSET);
    }

    protected int getVersion() {
        return VERSION;
    }

    /** The last two header bytes: flags and the payload length. */
    protected void writeLength(byte[] bytes, int length) {
        bytes[2] = 0;
        bytes[3] = (byte) Math.min(length, MAX_PAYLOAD_LENGTH);
    }

    @Override
    public byte[] buildBytes(int commandId, byte[] payload) {
        byte[] body = buildRhapBytes(commandId, payload);
        byte[] bytes = new byte[HEADER_OFFSET + body.length];
        bytes[0] = START_OF_FRAME;
        bytes[1] = (byte) getVersion();
        writeLength(bytes, body.length - HEADER_LENGTH);
        System.arraycopy(body, 0, bytes, HEADER_OFFSET, body.length);
        return bytes;
    }
}
