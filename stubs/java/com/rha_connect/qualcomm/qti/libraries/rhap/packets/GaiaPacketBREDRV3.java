// Stand-in for the vendor's RHAP library (not available to this build), written from the project's callers.
// A BR/EDR packet with a version 3 header: [0xFF start, 3, payload length hi, payload length lo], then
// vendor, command and payload as in RhapPacketBREDR.
package com.rha_connect.qualcomm.qti.libraries.rhap.packets;

public class GaiaPacketBREDRV3 extends RhapPacketBREDR {

    public static final int VERSION_3 = 3;

    public GaiaPacketBREDRV3(int vendorId, int commandId) {
        super(vendorId, commandId);
    }

    public GaiaPacketBREDRV3(int vendorId, int commandId, byte[] payload) {
        super(vendorId, commandId, payload);
    }

    @Override
    protected int getVersion() {
        return VERSION_3;
    }

    @Override
    protected void writeLength(byte[] bytes, int length) {
        bytes[2] = (byte) (length >> 8);
        bytes[3] = (byte) length;
    }
}
