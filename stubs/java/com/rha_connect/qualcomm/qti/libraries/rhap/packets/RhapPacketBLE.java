// Stand-in for the vendor's RHAP library (not available to this build), written from the project's callers.
// A packet as carried over BLE: vendorHi vendorLo commandHi commandLo payload..., no trailer.
package com.rha_connect.qualcomm.qti.libraries.rhap.packets;

public class RhapPacketBLE extends RhapPacket {

    public RhapPacketBLE(int vendorId, int commandId) {
        super(vendorId, commandId, null);
    }

    public RhapPacketBLE(int vendorId, int commandId, byte[] payload) {
        super(vendorId, commandId, payload);
    }

    /** Reads received bytes; never throws. */
    public RhapPacketBLE(byte[] bytes) {
        super(bytes, 0);
    }

    @Override
    public byte[] buildBytes(int commandId, byte[] payload) {
        return buildRhapBytes(commandId, payload);
    }
}
