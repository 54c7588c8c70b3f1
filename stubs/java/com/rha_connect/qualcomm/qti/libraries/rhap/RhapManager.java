// Stand-in for the vendor's RHAP library (not available to this build), written from the project's callers.
// Sends requests through the subclass, keeps each request until its acknowledgement comes (or a time-out),
// parses received bytes for the manager's transport and dispatches acknowledgements and other packets to the
// subclass hooks.
package com.rha_connect.qualcomm.qti.libraries.rhap;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket;
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacketBLE;
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacketBREDR;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class RhapManager {

    private static final String TAG = "RhapManager";

    /** How long a request waits for its acknowledgement. */
    public static final long ACKNOWLEDGEMENT_TIMEOUT_MS = 10000;

    /** onReceiveGAIAPacket results. */
    public static final int RESULT_ACKNOWLEDGEMENT = 0;
    public static final int RESULT_PACKET_MANAGED = 1;
    public static final int RESULT_PACKET_NOT_MANAGED = 2;
    public static final int RESULT_MALFORMED_PACKET = -1;

    private final int mTransport;
    private boolean mShowDebugLogs = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<PendingRequest> mPendingRequests = new ArrayList<>();

    private final class PendingRequest implements Runnable {
        final RhapPacket packet;
        final byte[] bytes;

        PendingRequest(RhapPacket packet, byte[] bytes) {
            this.packet = packet;
            this.bytes = bytes;
        }

        @Override
        public void run() {
            synchronized (mPendingRequests) {
                if (!mPendingRequests.remove(this)) {
                    return;
                }
            }
            logDebug("No acknowledgement for " + RhapUtils.dumpPacket(packet));
            hasNotReceivedAcknowledgementPacket(packet);
            RhapHandlerInterface handlerInterface = getRhapHandlerInterface();
            if (handlerInterface != null) {
                handlerInterface.onRHAPPacketTimeout(bytes);
            }
        }

        boolean matches(int vendorId, int command) {
            return packet.getVendorId() == vendorId && packet.getCommand() == command;
        }
    }

    public RhapManager(@RHAP.Transport int transport) {
        mTransport = transport;
    }

    public void showDebugLogs(boolean show) {
        mShowDebugLogs = show;
    }

    @RHAP.Transport
    public int getTransportType() {
        return mTransport;
    }

    private void logDebug(String message) {
        if (mShowDebugLogs) {
            Log.d(TAG, message);
        }
    }

    private RhapPacket parse(byte[] data) {
        return mTransport == RHAP.Transport.BLE ? new RhapPacketBLE(data) : new RhapPacketBREDR(data);
    }

    private int headerLength() {
        return mTransport == RHAP.Transport.BLE ? 4 : RhapPacketBREDR.HEADER_OFFSET + 4;
    }

    /**
     * Sends a request and waits for its acknowledgement. Returns false (after onSendingFailed) when the bytes
     * could not be sent.
     */
    protected boolean createRequest(RhapPacket packet, boolean isOverwritable) {
        byte[] bytes = packet.getBytes();
        logDebug("Send request " + RhapUtils.dumpPacket(packet));
        PendingRequest request = null;
        if (!packet.isAcknowledgement()) {
            request = new PendingRequest(packet, bytes);
            synchronized (mPendingRequests) {
                mPendingRequests.add(request);
            }
            mHandler.postDelayed(request, ACKNOWLEDGEMENT_TIMEOUT_MS);
        }
        boolean sent = sendRHAPPacket(bytes, isOverwritable, getRhapHandlerInterface());
        if (!sent) {
            if (request != null) {
                cancel(request);
            }
            onSendingFailed(packet);
        }
        return sent;
    }

    /** Acknowledges a received packet: same vendor, command | 0x8000, payload [status] + value. */
    protected void createAcknowledgmentRequest(RhapPacket packet, int status, byte[] value) {
        int length = value != null ? value.length : 0;
        byte[] payload = new byte[1 + length];
        payload[0] = (byte) status;
        if (length > 0) {
            System.arraycopy(value, 0, payload, 1, length);
        }
        int command = packet.getCommand() | RhapPacket.RESPONSE_BIT;
        RhapPacket acknowledgement = mTransport == RHAP.Transport.BLE
                ? new RhapPacketBLE(packet.getVendorId(), command, payload)
                : new RhapPacketBREDR(packet.getVendorId(), command, payload);
        createRequest(acknowledgement, false);
    }

    /**
     * Reads bytes received from the device: an acknowledgement ends its pending request and goes to
     * receiveSuccessfulAcknowledgement (status 0) or receiveUnsuccessfulAcknowledgement, anything else to
     * manageReceivedPacket.
     */
    public int onReceiveGAIAPacket(byte[] data) {
        if (data == null || data.length < headerLength()) {
            Log.w(TAG, "Malformed packet received: [" + RhapUtils.getHexadecimalStringFromBytes(data) + "]");
            return RESULT_MALFORMED_PACKET;
        }
        RhapPacket packet = parse(data);
        logDebug("Received " + RhapUtils.dumpPacket(packet));
        if (packet.isAcknowledgement()) {
            PendingRequest request = null;
            synchronized (mPendingRequests) {
                for (PendingRequest pending : mPendingRequests) {
                    if (pending.matches(packet.getVendorId(), packet.getCommand())) {
                        request = pending;
                        break;
                    }
                }
            }
            if (request != null) {
                cancel(request);
            }
            if (packet.getStatus() == 0) {
                receiveSuccessfulAcknowledgement(packet);
            } else {
                receiveUnsuccessfulAcknowledgement(packet);
            }
            return RESULT_ACKNOWLEDGEMENT;
        }
        return manageReceivedPacket(packet) ? RESULT_PACKET_MANAGED : RESULT_PACKET_NOT_MANAGED;
    }

    /** Drops the pending request sent as these bytes (the same bytes, else the same vendor and command). */
    public boolean onRemoveRHAPPacket(byte[] data) {
        if (data == null) {
            return false;
        }
        PendingRequest request = null;
        synchronized (mPendingRequests) {
            for (PendingRequest pending : mPendingRequests) {
                if (Arrays.equals(pending.bytes, data)) {
                    request = pending;
                    break;
                }
            }
            if (request == null && data.length >= headerLength()) {
                RhapPacket packet = parse(data);
                for (PendingRequest pending : mPendingRequests) {
                    if (pending.matches(packet.getVendorId(), packet.getCommand())) {
                        request = pending;
                        break;
                    }
                }
            }
        }
        if (request == null) {
            return false;
        }
        cancel(request);
        return true;
    }

    private void cancel(PendingRequest request) {
        mHandler.removeCallbacks(request);
        synchronized (mPendingRequests) {
            mPendingRequests.remove(request);
        }
    }

    protected abstract void receiveSuccessfulAcknowledgement(RhapPacket packet);

    protected abstract void receiveUnsuccessfulAcknowledgement(RhapPacket packet);

    protected abstract void hasNotReceivedAcknowledgementPacket(RhapPacket packet);

    protected abstract void onSendingFailed(RhapPacket packet);

    protected abstract boolean manageReceivedPacket(RhapPacket packet);

    protected abstract boolean sendRHAPPacket(byte[] data, boolean isOverwritable, RhapHandlerInterface handler);

    protected abstract RhapHandlerInterface getRhapHandlerInterface();
}
