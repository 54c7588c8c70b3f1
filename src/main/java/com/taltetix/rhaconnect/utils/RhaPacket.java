/*
 * Pairs a raw GAIA packet byte array with the RhapHandlerInterface that goes with it, so both
 * travel as one holder; the fields are final, and the array is stored and returned by reference
 * without copying.
 */
package com.taltetix.rhaconnect.utils;

import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface;

public class RhaPacket {

    private final byte[] gaiaPacket;
    private final RhapHandlerInterface rhapHandlerInterface;

    public RhaPacket(byte[] gaiaPacket, RhapHandlerInterface rhapHandlerInterface) {
        this.gaiaPacket = gaiaPacket;
        this.rhapHandlerInterface = rhapHandlerInterface;
    }

    /* ------------------------------------------ Public Methods --------------------------------*/

    public byte[] getGaiaPacket() {
        return gaiaPacket;
    }

    public RhapHandlerInterface getRhapHandlerInterface() {
        return rhapHandlerInterface;
    }
}
