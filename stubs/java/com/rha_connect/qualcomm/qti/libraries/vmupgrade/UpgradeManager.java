// Stand-in for the vendor's VM upgrade library (not available to this build), written from the project's callers
// (BluetoothService's startUpgrade / sendConfirmation / abortUpgrade and the UPGRADE_MESSAGE codes that
// FirmwareUpdateVersionPresenter decodes). Carries a firmware or voice-prompt file to the device in packets with
// this stand-in's own protocol, each packet acknowledged by the device (vendor 1636, command | 0x8000,
// payload [status] + data, status 0 = success):
//   0x0680 START  [size u32, SHA-256 32 bytes]  -> [status, resume offset u32] (bytes of this image it already holds)
//   0x0681 DATA   [offset u32, bytes]           -> [status, next offset u32]
//   0x0682 VERIFY []                            -> [status] (the device checks size and SHA-256)
//   0x0683 COMMIT []                            -> [status] (the device installs the image)
//   0x0684 ABORT  []                            -> [status] (the device drops the partial image)
// (u32 big-endian). After VERIFY it asks for the TRANSFER_COMPLETE confirmation before COMMIT; a fresh start that
// finds part of the same image on the device asks for IN_PROGRESS before going on from there. A transfer cut by a
// disconnection goes on from the device's resume offset when the link is ready again.
package com.rha_connect.qualcomm.qti.libraries.vmupgrade;

import android.util.Log;

import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class UpgradeManager {

    private static final String TAG = "UpgradeManager";

    public static final int VENDOR_ID = 1636;
    public static final int COMMAND_START = 0x0680;
    public static final int COMMAND_DATA = 0x0681;
    public static final int COMMAND_VERIFY = 0x0682;
    public static final int COMMAND_COMMIT = 0x0683;
    public static final int COMMAND_ABORT = 0x0684;

    /** Upgrade messages (Message.arg1 of UPGRADE_MESSAGE). */
    public static final int UPGRADE_FINISHED = 0;
    public static final int UPGRADE_REQUEST_CONFIRMATION = 1; // content Integer: a confirmation below
    public static final int UPGRADE_STEP_HAS_CHANGED = 2;     // content Integer: a step below
    public static final int UPGRADE_ERROR = 3;                // content UpgradeError
    public static final int UPGRADE_UPLOAD_PROGRESS = 4;      // content Double, percent of the file acknowledged

    /** Confirmations. */
    public static final int CONFIRMATION_TRANSFER_COMPLETE = 1;
    public static final int CONFIRMATION_COMMIT = 2;
    public static final int CONFIRMATION_IN_PROGRESS = 3;
    public static final int CONFIRMATION_WARNING_FILE_IS_DIFFERENT = 4;
    public static final int CONFIRMATION_BATTERY_LOW_ON_DEVICE = 5;

    /** Steps. */
    public static final int STEP_DATA_TRANSFER = 0;
    public static final int STEP_VALIDATION = 1;

    /** UpgradeError codes. */
    public static final int ERROR_BOARD_NOT_READY = 1;
    public static final int ERROR_WRONG_DATA_PARAMETER = 2;
    public static final int ERROR_RECEIVED_ERROR_FROM_BOARD = 3;
    public static final int ERROR_EXCEPTION = 4;
    public static final int ERROR_UPGRADE_ALREADY_PROCESSING = 5;
    public static final int ERROR_NO_FILE = 6;

    public interface UpgradeManagerListener {
        /** Sends one upgrade packet to the device; false if it could not be sent. */
        boolean sendUpgradePacket(int command, byte[] payload);

        /** Reports an UPGRADE_* message with its content. */
        void onUpgradeMessage(int message, Object content);

        /** The most file bytes one DATA packet can carry now. */
        int getMaxDataLength();
    }

    private final UpgradeManagerListener mListener;
    private boolean mShowDebugLogs = false;
    private boolean mEnabled = false;

    private byte[] mImage;
    private byte[] mHash;
    private boolean mIsUpgrading = false;
    private boolean mIsPaused = false;
    private boolean mIsFreshStart = false;
    private int mPendingConfirmation = 0;
    private int mOffset = 0;
    private int mExpectedOffset = 0;

    public UpgradeManager(UpgradeManagerListener listener) {
        mListener = listener;
    }

    public synchronized void showDebugLogs(boolean show) {
        mShowDebugLogs = show;
    }

    /** Upgrade mode: startUpgrade is refused (ERROR_BOARD_NOT_READY) while it is off. */
    public synchronized void enableUpgrade(boolean enabled) {
        mEnabled = enabled;
    }

    public synchronized boolean isUpgrading() {
        return mIsUpgrading;
    }

    public synchronized void startUpgrade(File file) {
        if (mIsUpgrading) {
            reportError(ERROR_UPGRADE_ALREADY_PROCESSING, false);
            return;
        }
        if (file == null || !file.isFile() || file.length() == 0) {
            reportError(ERROR_NO_FILE, false);
            return;
        }
        if (!mEnabled) {
            reportError(ERROR_BOARD_NOT_READY, false);
            return;
        }
        try {
            mImage = Files.readAllBytes(file.toPath());
            mHash = MessageDigest.getInstance("SHA-256").digest(mImage);
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.w(TAG, "Reading the upgrade file failed", e);
            reportError(ERROR_EXCEPTION, false);
            return;
        }
        log("Start upgrade of " + file.getName() + ", " + mImage.length + " bytes");
        mIsUpgrading = true;
        mIsPaused = false;
        mIsFreshStart = true;
        mPendingConfirmation = 0;
        sendStart();
    }

    /** Answers the confirmation asked with UPGRADE_REQUEST_CONFIRMATION: false stops the upgrade. */
    public synchronized void sendConfirmation(int type, boolean confirmation) {
        if (!mIsUpgrading || type != mPendingConfirmation) {
            Log.w(TAG, "No confirmation " + type + " awaited");
            return;
        }
        mPendingConfirmation = 0;
        if (!confirmation) {
            abortUpgrade();
            return;
        }
        if (type == CONFIRMATION_TRANSFER_COMPLETE) {
            mListener.onUpgradeMessage(UPGRADE_STEP_HAS_CHANGED, STEP_VALIDATION);
            send(COMMAND_COMMIT, new byte[0]);
        } else if (type == CONFIRMATION_IN_PROGRESS) {
            sendNext();
        }
    }

    /** Stops the upgrade and tells the device to drop what it received. */
    public synchronized void abortUpgrade() {
        if (!mIsUpgrading) {
            return;
        }
        log("Abort upgrade");
        reset();
        mListener.sendUpgradePacket(COMMAND_ABORT, new byte[0]);
    }

    /** The link to the device is lost: an upgrade waits for onConnectionReady. */
    public synchronized void onConnectionLost() {
        if (mIsUpgrading) {
            log("Upgrade paused by the disconnection");
            mIsPaused = true;
        }
    }

    /** The link to the device is ready again: a paused upgrade goes on from the device's resume offset. */
    public synchronized void onConnectionReady() {
        if (mIsUpgrading && mIsPaused) {
            log("Upgrade resumed");
            mIsPaused = false;
            mIsFreshStart = false;
            mPendingConfirmation = 0;
            sendStart();
        }
    }

    /**
     * Takes the device's acknowledgement of an upgrade packet. Returns false when the packet is not one (it then
     * belongs to the other handlers).
     */
    public synchronized boolean onReceivePacket(RhapPacket packet) {
        int command = packet.getCommand();
        if (packet.getVendorId() != VENDOR_ID || !packet.isAcknowledgement()
                || command < COMMAND_START || command > COMMAND_ABORT) {
            return false;
        }
        if (!mIsUpgrading || mIsPaused || command == COMMAND_ABORT) {
            return true;
        }
        if (packet.getStatus() != 0) {
            Log.w(TAG, "The device refused command 0x" + Integer.toHexString(command) + ", status " + packet.getStatus());
            reportError(ERROR_RECEIVED_ERROR_FROM_BOARD, true);
            return true;
        }
        byte[] payload = packet.getPayload();
        switch (command) {
            case COMMAND_START:
            case COMMAND_DATA:
                if (payload.length < 5) {
                    reportError(ERROR_WRONG_DATA_PARAMETER, true);
                    break;
                }
                int offset = ByteBuffer.wrap(payload, 1, 4).getInt();
                boolean expected = command == COMMAND_START
                        ? offset >= 0 && offset <= mImage.length
                        : offset == mExpectedOffset;
                if (!expected) {
                    Log.w(TAG, "Unexpected offset " + offset + " after " + mOffset);
                    reportError(ERROR_WRONG_DATA_PARAMETER, true);
                    break;
                }
                mOffset = offset;
                if (command == COMMAND_START) {
                    mListener.onUpgradeMessage(UPGRADE_STEP_HAS_CHANGED, STEP_DATA_TRANSFER);
                    if (mIsFreshStart && offset > 0) {
                        askConfirmation(CONFIRMATION_IN_PROGRESS);
                        break;
                    }
                } else {
                    mListener.onUpgradeMessage(UPGRADE_UPLOAD_PROGRESS, offset * 100.0 / mImage.length);
                }
                sendNext();
                break;
            case COMMAND_VERIFY:
                askConfirmation(CONFIRMATION_TRANSFER_COMPLETE);
                break;
            case COMMAND_COMMIT:
                log("Upgrade finished");
                reset();
                mListener.onUpgradeMessage(UPGRADE_FINISHED, null);
                break;
            default:
                break;
        }
        return true;
    }

    private void sendStart() {
        mOffset = 0;
        send(COMMAND_START, ByteBuffer.allocate(4 + mHash.length).putInt(mImage.length).put(mHash).array());
    }

    /** The next DATA packet from mOffset, or VERIFY once the whole file is acknowledged. */
    private void sendNext() {
        if (mOffset >= mImage.length) {
            send(COMMAND_VERIFY, new byte[0]);
            return;
        }
        int end = Math.min(mImage.length, mOffset + Math.max(1, mListener.getMaxDataLength()));
        mExpectedOffset = end;
        send(COMMAND_DATA, ByteBuffer.allocate(4 + end - mOffset).putInt(mOffset)
                .put(Arrays.copyOfRange(mImage, mOffset, end)).array());
    }

    private void send(int command, byte[] payload) {
        if (!mListener.sendUpgradePacket(command, payload) && mIsUpgrading && !mIsPaused) {
            reportError(ERROR_BOARD_NOT_READY, true);
        }
    }

    private void askConfirmation(int confirmation) {
        mPendingConfirmation = confirmation;
        mListener.onUpgradeMessage(UPGRADE_REQUEST_CONFIRMATION, confirmation);
    }

    private void reportError(int error, boolean stop) {
        if (stop) {
            reset();
        }
        mListener.onUpgradeMessage(UPGRADE_ERROR, new UpgradeError(error));
    }

    private void reset() {
        mIsUpgrading = false;
        mIsPaused = false;
        mPendingConfirmation = 0;
        mImage = null;
        mHash = null;
        mOffset = 0;
    }

    private void log(String message) {
        if (mShowDebugLogs) {
            Log.d(TAG, message);
        }
    }
}
