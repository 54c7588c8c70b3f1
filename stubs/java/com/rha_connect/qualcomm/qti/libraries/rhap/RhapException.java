// Stand-in for the vendor's RHAP library (not available to this build), written from the project's callers.
// Thrown when a packet cannot be built from the given values.
package com.rha_connect.qualcomm.qti.libraries.rhap;

public class RhapException extends Exception {

    public RhapException(String message) {
        super(message);
    }
}
