package com.taltetix.rhaconnect.services;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.rha_connect.qualcomm.qti.libraries.rhap.RHAP;
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket;
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacketBLE;
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacketBREDR;
import com.rha_connect.qualcomm.qti.libraries.vmupgrade.UpgradeManager;
import com.taltetix.rhaconnect.gatt.GATTServices;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

/**
 * The bound service that talks to the headphones, shared by the BLE (GATT) and the BR/EDR (RFCOMM)
 * implementations. Screens bind it with the extra "Device Bluetooth address", register a Handler
 * with addHandler and receive the Messages below; packets are RHAP/GAIA frames as built by the
 * RhapPacket classes of the current transport.
 */
public abstract class BluetoothService extends Service {

    public static final String EXTRA_DEVICE_ADDRESS = "Device Bluetooth address";

    // Message.what values sent to the registered handlers
    public static final int CONNECTION_STATE_HAS_CHANGED = 0;   // obj Integer BluetoothProfile.STATE_*
    public static final int DEVICE_BOND_STATE_HAS_CHANGED = 1;  // obj Integer BluetoothDevice.BOND_*
    public static final int GATT_SUPPORT = 2;                   // obj GATTServices
    public static final int GAIA_PACKET = 3;                    // obj byte[] whole received packet
    public static final int GAIA_READY = 4;
    public static final int GATT_READY = 5;
    public static final int GATT_MESSAGE = 6;                   // arg1 below
    public static final int UPGRADE_MESSAGE = 7;
    public static final int GAIA_PACKET_OVERWRITTEN = 8;        // obj byte[]
    public static final int GAIA_ERROR_PACKET_NOT_SENT = 9;     // obj byte[]
    public static final int GAIA_PACKET_SENT_SUCCESSFULLY = 10; // obj byte[]
    public static final int GAIA_BATTERY_NOTIFICATIONS = 11;    // obj byte[] battery level value
    public static final int GAIA_NOT_SUPPORTED = 12;

    // GATT_MESSAGE arg1 values
    public static final int GATT_MESSAGE_BATTERY_LEVEL = 3;     // obj Integer
    public static final int GATT_MESSAGE_RWCP_SUPPORTED = 6;    // obj Boolean
    public static final int GATT_MESSAGE_RWCP_ENABLED = 7;      // obj Boolean
    public static final int GATT_MESSAGE_TRANSFER_FAILED = 8;
    public static final int GATT_MESSAGE_MTU_SUPPORTED = 9;     // obj Boolean
    public static final int GATT_MESSAGE_MTU_UPDATED = 10;      // obj Integer
    public static final int GATT_MESSAGE_FIRMWARE_REVISION = 12; // obj String
    public static final int GATT_MESSAGE_SERIAL_NUMBER = 13;    // obj String

    private final List<Handler> mHandlers = new CopyOnWriteArrayList<>();

    protected volatile BluetoothDevice mDevice;
    protected volatile String mAddress;
    private volatile int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;
    protected volatile boolean mIsGaiaReady = false;

    /** The binder handed to the screens: each implementation returns its own LocalBinder. */
    protected abstract IBinder getBinder();

    @Override
    public IBinder onBind(Intent intent) {
        String address = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        if (address != null) {
            mAddress = address;
        }
        Timber.d("%s bound for %s", getClass().getSimpleName(), mAddress);
        return getBinder();
    }

    @Override
    public void onDestroy() {
        disconnectDevice();
        mHandlers.clear();
        super.onDestroy();
    }

    public void addHandler(Handler handler) {
        if (handler != null && !mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(Handler handler) {
        mHandlers.remove(handler);
    }

    protected void sendMessageToHandlers(int what, int arg1, Object obj) {
        if (what == GAIA_READY) {
            mUpgradeManager.onConnectionReady(); // an upgrade cut by a disconnection goes on
        }
        for (Handler handler : mHandlers) {
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }

    protected void sendMessageToHandlers(int what, Object obj) {
        sendMessageToHandlers(what, 0, obj);
    }

    protected void setConnectionState(int state) {
        if (mConnectionState != state) {
            mConnectionState = state;
            if (state == BluetoothProfile.STATE_DISCONNECTED) {
                mUpgradeManager.onConnectionLost();
            }
            sendMessageToHandlers(CONNECTION_STATE_HAS_CHANGED, state);
        }
    }

    /** The connected (or connecting) device, null before connectToDevice and after a disconnection. */
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /** A BluetoothProfile.STATE_* value. */
    public int getConnectionState() {
        return mConnectionState;
    }

    public boolean isGaiaReady() {
        return mIsGaiaReady;
    }

    public boolean isGattReady() {
        return false;
    }

    public GATTServices getGattSupport() {
        return null;
    }

    /** 0 BLE, 1 BR/EDR (RHAP.Transport). */
    public abstract int getTransport();

    /** Starts connecting to the device with this address (the bound address when null); false if it could not start. */
    public abstract boolean connectToDevice(String address);

    public abstract void disconnectDevice();

    /**
     * Sends a RHAP/GAIA packet. An overwritable packet replaces one with the same vendor and command still
     * waiting to be sent (the replaced one is reported as GAIA_PACKET_OVERWRITTEN).
     */
    public abstract boolean sendRHAPPacket(byte[] packet, boolean isOverwritable);

    public abstract void requestBatteryLevel();

    public abstract void requestBatteryNotifications();

    public abstract void requestFirmwareRevision();

    public abstract void requestSerialNumber();

    public abstract void sendImmediateAlertLevel(int level);

    /** Whether a packet waiting in a send queue has the same vendor and command (the 4 bytes after offset). */
    protected static boolean isSameCommand(byte[] first, byte[] second, int offset) {
        if (first.length < offset + 4 || second.length < offset + 4) {
            return false;
        }
        for (int i = offset; i < offset + 4; i++) {
            if (first[i] != second[i]) {
                return false;
            }
        }
        return true;
    }

    // Upgrade (VM upgrade): the file goes to the device in packets of the vmupgrade UpgradeManager, sent and
    // acknowledged like any other command; its messages reach the handlers as UPGRADE_MESSAGE (arg1 message, obj content).

    private final UpgradeManager mUpgradeManager = new UpgradeManager(new UpgradeManager.UpgradeManagerListener() {
        @Override
        public boolean sendUpgradePacket(int command, byte[] payload) {
            RhapPacket packet = getTransport() == RHAP.Transport.BLE
                    ? new RhapPacketBLE(UpgradeManager.VENDOR_ID, command, payload)
                    : new RhapPacketBREDR(UpgradeManager.VENDOR_ID, command, payload);
            return sendRHAPPacket(packet.getBytes(), false);
        }

        @Override
        public void onUpgradeMessage(int message, Object content) {
            sendMessageToHandlers(UPGRADE_MESSAGE, message, content);
        }

        @Override
        public int getMaxDataLength() {
            return getUpgradeDataLength();
        }
    });

    /** The most file bytes one upgrade packet carries: BR/EDR frames hold up to 255 payload bytes, 4 go to the offset. */
    protected int getUpgradeDataLength() {
        return 240;
    }

    /** Received bytes that acknowledge an upgrade packet go to the upgrade; true if they did. */
    protected boolean receiveUpgradePacket(byte[] data) {
        return mUpgradeManager.onReceivePacket(getTransport() == RHAP.Transport.BLE
                ? new RhapPacketBLE(data) : new RhapPacketBREDR(data));
    }

    public void enableUpgrade(boolean enabled) {
        mUpgradeManager.enableUpgrade(enabled);
        Timber.d("enableUpgrade %s", enabled);
    }

    public void enableDebugLogs(boolean enabled) {
        mUpgradeManager.showDebugLogs(enabled);
    }

    public void startUpgrade(File file) {
        mUpgradeManager.startUpgrade(file);
    }

    public void abortUpgrade() {
        mUpgradeManager.abortUpgrade();
    }

    public void sendConfirmation(int type, boolean confirmation) {
        mUpgradeManager.sendConfirmation(type, confirmation);
    }

    public boolean isUpgrading() {
        return mUpgradeManager.isUpgrading();
    }
}
