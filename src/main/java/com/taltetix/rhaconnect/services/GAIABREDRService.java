/*
 * Drives one GAIA device over a classic Bluetooth RFCOMM socket. connectToDevice starts a reader
 * thread that connects, starts a writer thread, reports GAIA_READY and then parses incoming frames
 * until the stream fails. sendRHAPPacket and request queue outgoing bytes in mPackets, which the
 * writer drains in order. Replies to commands sent by request are matched against mRequests and
 * reported as the answer message given with them. Other frames go to the upgrade handler or,
 * failing that, to the handlers as GAIA_PACKET. closeSocket is the single teardown path, and the
 * reader uses mConnectionThread to tell whether it is still the current attempt.
 */
package com.taltetix.rhaconnect.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.UUID;

import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacketBREDR;
import com.taltetix.rhaconnect.devices.DeviceData;
import com.taltetix.rhaconnect.protocols.ProtocolInterface;

import timber.log.Timber;

/**
 * BluetoothService over BR/EDR: opens an RFCOMM socket to the classic address, runs a reader thread
 * that cuts the stream into GAIA frames (4-byte header [0xFF, version, flags, payload length], then
 * vendor, command and payload, no trailer) and a writer thread that sends the queued packets.
 * The serial number (Device Information) and immediate alert are GATT services and do not exist on this transport.
 */
public class GAIABREDRService extends BluetoothService {

    /** The RFCOMM service the device listens on (Serial Port Profile). */
    public static final UUID RFCOMM_SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /**
     * A frame is at least HEADER_LENGTH plus VENDOR_COMMAND_LENGTH bytes long. The fourth header
     * byte counts only the payload that follows vendor and command.
     */
    private static final int HEADER_LENGTH = 4;
    private static final int VENDOR_COMMAND_LENGTH = 4;
    private static final byte START_OF_FRAME = (byte) 0xFF;

    /**
     * Lets a client bound in the same process reach this service object directly; getBinder hands
     * out the one instance.
     */
    public class LocalBinder extends Binder {
        public GAIABREDRService getService() {
            return GAIABREDRService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Shared between callers of sendRHAPPacket, which add to it, and the writer thread, which
     * takes from it. Its own monitor guards it and also carries the writer's wait and notifyAll.
     */
    private final LinkedList<byte[]> mPackets = new LinkedList<>();
    /** Commands sent by request, with the answer their reply goes out as, in the order sent. */
    private final LinkedList<int[]> mRequests = new LinkedList<>();
    /**
     * Set only once connect has returned and the reader is still the current attempt. It is
     * volatile because several threads read it.
     */
    private volatile BluetoothSocket mSocket;
    /**
     * Non-null from connectToDevice until closeSocket runs. A reader thread compares itself to
     * this field to learn whether it was cancelled or replaced by a newer connection.
     */
    private Thread mConnectionThread;
    private Thread mWriterThread;

    @Override
    protected IBinder getBinder() {
        return mBinder;
    }

    @Override
    public int getTransport() {
        return 1;
    }

    /**
     * The synchronized lock is shared with closeSocket and with the reader's hand-over block, so a
     * connect cannot interleave with a teardown. A null address reuses the last one. Returning
     * true means a connection attempt is under way, not that the device is connected; the outcome
     * arrives through setConnectionState.
     */
    @Override
    public synchronized boolean connectToDevice(String address) {
        if (address == null) {
            address = mAddress;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Timber.w("connectToDevice: no adapter or invalid address %s", address);
            return false;
        }
        BluetoothDevice current = mDevice;
        // A reader thread for the same address is still connecting or connected, so no second
        // attempt is started.
        if (mConnectionThread != null && current != null && address.equals(current.getAddress())) {
            return true;
        }
        // The old reader and writer must be stopped before the fields are replaced. Afterwards the
        // old reader sees it is no longer mConnectionThread and leaves the state alone.
        closeSocket();
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        mAddress = address;
        mDevice = device;
        setConnectionState(BluetoothProfile.STATE_CONNECTING);
        // socket.connect blocks, so the connect and the whole read loop run on this thread instead
        // of the caller's.
        mConnectionThread = new Thread(() -> runConnection(adapter, device), "GAIA BR/EDR reader");
        mConnectionThread.start();
        return true;
    }

    @Override
    public void disconnectDevice() {
        // Only DISCONNECTING is set here. DISCONNECTED follows from the reader thread once closing
        // the socket makes its read fail.
        if (getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
            setConnectionState(BluetoothProfile.STATE_DISCONNECTING);
        }
        closeSocket();
    }

    /**
     * The fields are read and cleared first, under the lock, so that a reader finishing connect
     * sees it has been cancelled. Clearing both queues keeps pending packets and requests from
     * reaching a later connection. Closing the socket makes a reader blocked in read fail with an
     * IOException, which ends runConnection.
     */
    private synchronized void closeSocket() {
        BluetoothSocket socket = mSocket;
        mSocket = null;
        Thread connection = mConnectionThread;
        mConnectionThread = null;
        if (mWriterThread != null) {
            mWriterThread.interrupt();
            mWriterThread = null;
        }
        synchronized (mPackets) {
            mPackets.clear();
        }
        synchronized (mRequests) {
            mRequests.clear();
        }
        mIsGaiaReady = false;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Timber.w(e, "closing the RFCOMM socket");
            }
        }
        if (connection != null) {
            connection.interrupt();
        }
    }

    /** Connects, then reads frames until the socket closes (reader thread). */
    private void runConnection(BluetoothAdapter adapter, BluetoothDevice device) {
        BluetoothSocket socket = null;
        try {
            socket = device.createRfcommSocketToServiceRecord(RFCOMM_SERVICE_UUID);
            // An ongoing device discovery slows an RFCOMM connect, so it is cancelled first.
            adapter.cancelDiscovery();
            socket.connect();
            // If disconnectDevice or a new connectToDevice ran while connect was blocking, this
            // thread is no longer current. The fresh socket is then closed and the catch below
            // handles it like any other failure.
            synchronized (this) {
                if (mConnectionThread != Thread.currentThread()) {
                    socket.close();
                    throw new IOException("connection cancelled");
                }
                mSocket = socket;
                final OutputStream output = socket.getOutputStream();
                // The writer is started before CONNECTED and GAIA_READY are reported, so packets
                // that handlers queue in response already have a consumer.
                mWriterThread = new Thread(() -> runWriter(output), "GAIA BR/EDR writer");
                mWriterThread.start();
            }
            setConnectionState(BluetoothProfile.STATE_CONNECTED);
            // The flag is set before GAIA_READY is sent, because sendRHAPPacket refuses packets
            // while it is false.
            mIsGaiaReady = true;
            sendMessageToHandlers(GAIA_READY, null);
            // Blocks here until the stream ends (normal return) or a read throws.
            readFrames(socket.getInputStream());
        } catch (IOException e) {
            Timber.w("RFCOMM connection to %s ended: %s", device.getAddress(), e.getMessage());
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException closeError) {
                    Timber.w(closeError, "closing the RFCOMM socket");
                }
            }
        }
        // This block is reached after either end of the stream or an exception. A null
        // mConnectionThread means closeSocket ended this same attempt, so the cleanup below is
        // still this thread's job. A different non-null thread has taken over and owns the state.
        synchronized (this) {
            if (mConnectionThread != Thread.currentThread() && mConnectionThread != null) {
                // A newer connection has taken over.
                return;
            }
        }
        closeSocket();
        mDevice = null;
        setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * Worked example: the header bytes FF 01 00 05 give length 4 + 5 = 9, so the frame is 13
     * bytes: the header, vendor and command (4 bytes), then 5 bytes of payload.
     */
    private void readFrames(InputStream input) throws IOException {
        byte[] header = new byte[HEADER_LENGTH];
        while (true) {
            // Look for the start of a frame
            int first = input.read();
            if (first < 0) {
                return;
            }
            // Bytes before a 0xFF are skipped one by one, which resynchronises the reader after
            // stray data.
            if ((byte) first != START_OF_FRAME) {
                Timber.w("Dropped byte %02x outside a GAIA frame", first);
                continue;
            }
            header[0] = START_OF_FRAME;
            readFully(input, header, 1, HEADER_LENGTH - 1);
            // The payload length byte is masked to 0–255, so a frame holds at most 255 payload
            // bytes after vendor and command.
            int length = VENDOR_COMMAND_LENGTH + (header[3] & 0xFF);
            byte[] frame = new byte[HEADER_LENGTH + length];
            System.arraycopy(header, 0, frame, 0, HEADER_LENGTH);
            readFully(input, frame, HEADER_LENGTH, length);
            // The upgrade handler gets first claim on a frame, then replies to request. Only
            // frames neither of them consumes reach the handlers.
            if (!receiveUpgradePacket(frame) && !receiveRequested(frame)) {
                sendMessageToHandlers(GAIA_PACKET, frame);
            }
        }
    }

    /**
     * A single read may return fewer bytes than asked for, so this loops until the range is full.
     * End of stream in mid-frame becomes an IOException, which ends the connection.
     */
    private static void readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int count = input.read(buffer, offset + read, length - read);
            if (count < 0) {
                throw new IOException("end of stream");
            }
            read += count;
        }
    }

    /** Writes the queued packets in order (writer thread). */
    private void runWriter(OutputStream output) {
        try {
            // The loop ends either through the interrupt flag or through an InterruptedException
            // from wait. closeSocket causes both by interrupting this thread.
            while (!Thread.currentThread().isInterrupted()) {
                byte[] packet;
                synchronized (mPackets) {
                    // A while loop rather than an if, so a wakeup that finds the queue still empty
                    // waits again.
                    while (mPackets.isEmpty()) {
                        mPackets.wait();
                    }
                    packet = mPackets.poll();
                }
                boolean sent;
                try {
                    output.write(packet);
                    output.flush();
                    sent = true;
                } catch (IOException e) {
                    Timber.w("RFCOMM write failed: %s", e.getMessage());
                    sent = false;
                }
                sendMessageToHandlers(sent ? GAIA_PACKET_SENT_SUCCESSFULLY : GAIA_ERROR_PACKET_NOT_SENT, packet);
            }
        } catch (InterruptedException e) {
            // closed
        }
    }

    /**
     * Returning true means the packet was queued, not written. The write result comes later as
     * GAIA_PACKET_SENT_SUCCESSFULLY or GAIA_ERROR_PACKET_NOT_SENT. HEADER_LENGTH is passed to
     * isSameCommand as the offset, the length of the frame header.
     */
    @Override
    public boolean sendRHAPPacket(byte[] packet, boolean isOverwritable) {
        if (packet == null || !mIsGaiaReady) {
            Timber.w("sendRHAPPacket: not connected");
            return false;
        }
        byte[] replaced = null;
        synchronized (mPackets) {
            if (isOverwritable) {
                // Only packets the writer has not yet taken can be replaced. The new packet keeps
                // the old one's place in the queue, and the displaced bytes are reported as
                // GAIA_PACKET_OVERWRITTEN.
                for (int i = 0; i < mPackets.size(); i++) {
                    if (isSameCommand(mPackets.get(i), packet, HEADER_LENGTH)) {
                        replaced = mPackets.set(i, packet);
                        break;
                    }
                }
            }
            if (replaced == null) {
                mPackets.add(packet);
            }
            mPackets.notifyAll();
        }
        if (replaced != null) {
            sendMessageToHandlers(GAIA_PACKET_OVERWRITTEN, replaced);
        }
        return true;
    }

    /** The battery level and firmware version come from the device's own protocol commands, answered as the GATT service's messages. */
    @Override
    public void requestBatteryLevel() {
        request(protocol().getCommandGetBatteryLevel(), GATT_MESSAGE_BATTERY_LEVEL);
    }

    /** Asks for the level once; it comes back as GAIA_BATTERY_NOTIFICATIONS, later levels as the protocol's own notifications. */
    @Override
    public void requestBatteryNotifications() {
        request(protocol().getCommandGetBatteryLevel(), GAIA_BATTERY_NOTIFICATIONS);
    }

    @Override
    public void requestFirmwareRevision() {
        request(protocol().getCommandGetFirmwareVersion(), GATT_MESSAGE_FIRMWARE_REVISION);
    }

    @Override
    public void requestSerialNumber() {
        Timber.w("requestSerialNumber: Device Information is GATT only, not available over BR/EDR");
    }

    private ProtocolInterface protocol() {
        return DeviceData.INSTANCE.getProtocolInterface();
    }

    /** Sends a command of the device's protocol; its reply goes to the handlers as {@code answer} (receiveRequested). */
    private void request(short command, int answer) {
        // -1 is the protocol's way of saying it has no such command. Nothing is sent and no answer
        // will follow.
        if (command == -1) {
            Timber.w("request %d: not in this device's protocol", answer);
            return;
        }
        // The short is masked to 0–65535 before it is stored. For example, (short) 0x8001 is kept
        // as 32769, not -32767.
        int[] request = {command & 0xFFFF, answer};
        // The request is registered before the packet is queued, so a reply cannot arrive before
        // its entry exists. If the send is refused, the entry is taken out again.
        synchronized (mRequests) {
            mRequests.add(request);
        }
        if (!sendRHAPPacket(new RhapPacketBREDR(protocol().getRhaVendorID(), command).getBytes(), false)) {
            synchronized (mRequests) {
                mRequests.remove(request);
            }
        }
    }

    /** A reply to a command sent by request goes to the handlers as its answer; true if it was one. */
    private boolean receiveRequested(byte[] frame) {
        // Only acknowledgements can answer a request; any other frame is left for the handlers.
        RhapPacketBREDR packet = new RhapPacketBREDR(frame);
        if (!packet.isAcknowledgement()) {
            return false;
        }
        int answer = -1;
        synchronized (mRequests) {
            // The oldest pending request with the same command wins. If the same command is sent
            // twice, the replies are matched in the order the commands were sent.
            for (int[] request : mRequests) {
                if (request[0] == packet.getCommand()) {
                    mRequests.remove(request);
                    answer = request[1];
                    break;
                }
            }
        }
        byte[] payload = packet.getPayload();
        // No pending request matched. Returning false lets the frame go to the handlers as
        // GAIA_PACKET.
        if (answer == -1) {
            return false;
        } else if (payload.length < 2 || payload[0] != protocol().getStatusSuccess()) {
            Timber.w("request %d refused by the device", answer);
        } else if (answer == GAIA_BATTERY_NOTIFICATIONS) {
            // Example: payload {success, 0x55} gives the one-byte array {0x55}, a level of 85.
            sendMessageToHandlers(GAIA_BATTERY_NOTIFICATIONS, new byte[]{payload[1]});
        } else if (answer == GATT_MESSAGE_BATTERY_LEVEL) {
            sendMessageToHandlers(GATT_MESSAGE, answer, payload[1] & 0xFF);
        } else {
            // For the firmware revision, the bytes after the status are decoded as UTF-8 and
            // trimmed.
            sendMessageToHandlers(GATT_MESSAGE, answer, new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8).trim());
        }
        return true;
    }

    @Override
    public void sendImmediateAlertLevel(int level) {
        Timber.w("sendImmediateAlertLevel: Immediate Alert is GATT only, not available over BR/EDR");
    }
}
