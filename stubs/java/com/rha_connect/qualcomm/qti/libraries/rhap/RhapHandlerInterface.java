// Stand-in for the vendor's RHAP library (not available to this build), written from the project's callers.
// The callbacks through which received bytes reach a handler and the queue reports on sent bytes.
package com.rha_connect.qualcomm.qti.libraries.rhap;

public interface RhapHandlerInterface {

    /** Bytes received from the device for this handler. */
    int onReceiveRHAPPacket(byte[] data);

    /** The queued bytes were removed (replaced or dropped) before an answer came. */
    boolean onRemoveRHAPPacket(byte[] data);

    /** The bytes could not be sent. */
    boolean onRHAPPacketFailedToSend(byte[] data);

    /** No acknowledgement came for the sent bytes in time (called by RhapManager). */
    void onRHAPPacketTimeout(byte[] data);
}
