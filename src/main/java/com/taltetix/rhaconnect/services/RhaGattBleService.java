/*
 * Drives one device over Bluetooth Low Energy through a single BluetoothGatt. Once connected it
 * discovers services, stores them in mGattServices, reports GATT_SUPPORT and GATT_READY, and then
 * enables notifications on the protocol's response characteristic. When that descriptor write
 * succeeds, GAIA_READY is sent and sendRHAPPacket starts accepting packets. Every GATT operation
 * becomes a GattRequest in mRequests, and only mCurrentRequest is in flight. Each callback
 * finishes the request in flight through completeCurrent, which reports its result and starts the
 * next one. closeGatt and resetState return every field to its unconnected value.
 */
package com.taltetix.rhaconnect.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.taltetix.rhaconnect.devices.DeviceData;
import com.taltetix.rhaconnect.gatt.GATTServices;
import com.taltetix.rhaconnect.protocols.ProtocolInterface;
import com.taltetix.rhaconnect.rha.ble.Characteristics;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.UUID;

import timber.log.Timber;

/**
 * BluetoothService over BLE: connects a BluetoothGatt to the device, discovers the vendor's RHAP/GAIA
 * service of the device's protocol (DeviceData.protocolInterface) and the standard Battery, Device
 * Information and Immediate Alert services, writes packets to the command characteristic and passes on
 * the notifications of the response characteristic. GATT operations run one at a time from a queue.
 */
public class RhaGattBleService extends BluetoothService {

    /**
     * Lets a client bound in the same process reach this service object directly.
     */
    public class LocalBinder extends Binder {
        public RhaGattBleService getService() {
            return RhaGattBleService.this;
        }
    }

    /** One queued GATT operation. */
    private static final class GattRequest {
        /**
         * The kind of operation, which decides what startRequest issues and which callback
         * finishes it.
         */
        static final int WRITE_PACKET = 0;
        static final int WRITE_NO_RESPONSE = 1;
        static final int READ = 2;
        static final int WRITE_DESCRIPTOR = 3;
        static final int REQUEST_MTU = 4;

        final int type;
        final BluetoothGattCharacteristic characteristic;
        final BluetoothGattDescriptor descriptor;
        /**
         * Not final, so that sendRHAPPacket can swap in a newer packet while the request is still
         * queued.
         */
        byte[] value;
        /**
         * Used only by REQUEST_MTU requests.
         */
        int mtu;

        GattRequest(int type, BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, byte[] value) {
            this.type = type;
            this.characteristic = characteristic;
            this.descriptor = descriptor;
            this.value = value;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    private final GATTServices mGattServices = new GATTServices();
    /**
     * Its monitor also guards mCurrentRequest, so the check for an idle queue and the claim of the
     * next request happen as one step.
     */
    private final LinkedList<GattRequest> mRequests = new LinkedList<>();
    /**
     * The request started and awaiting its callback. While it is non-null, processNextRequest
     * starts nothing else.
     */
    private GattRequest mCurrentRequest;
    private volatile BluetoothGatt mGatt;
    /**
     * True from a successful service discovery until resetState runs.
     */
    private volatile boolean mIsGattReady = false;
    /**
     * 23 is the default ATT MTU of Bluetooth LE. This value is used until onMtuChanged reports a
     * negotiated size, and resetState restores it.
     */
    private volatile int mMtu = 23;

    @Override
    protected IBinder getBinder() {
        return mBinder;
    }

    /**
     * Closing the GATT on destroy releases the Bluetooth client and clears the queue.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        closeGatt();
    }

    @Override
    public int getTransport() {
        return 0;
    }

    @Override
    public boolean isGattReady() {
        return mIsGattReady;
    }

    @Override
    public GATTServices getGattSupport() {
        return mGattServices;
    }

    /**
     * A null address reuses the last one. Returning true means connectGatt was issued, not that
     * the link is up; the callback reports the outcome.
     */
    @Override
    public boolean connectToDevice(String address) {
        if (address == null) {
            address = mAddress;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            Timber.w("connectToDevice: no adapter or invalid address %s", address);
            return false;
        }
        BluetoothDevice current = mDevice;
        // A GATT for the same address that is not yet disconnected is kept, and no new one is
        // opened.
        if (mGatt != null && current != null && address.equals(current.getAddress())
                && getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
            return true;
        }
        // closeGatt runs first because resetState clears mDevice, so the new device has to be
        // stored after it.
        closeGatt();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        mAddress = address;
        mDevice = device;
        setConnectionState(BluetoothProfile.STATE_CONNECTING);
        BluetoothGatt gatt;
        // From Android M, the LE transport is asked for explicitly. The older connectGatt has no
        // transport argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            gatt = device.connectGatt(this, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            gatt = device.connectGatt(this, false, mGattCallback);
        }
        // connectGatt can return null. The state is then rolled back to disconnected and the
        // caller gets false.
        if (gatt == null) {
            mDevice = null;
            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            return false;
        }
        mGatt = gatt;
        return true;
    }

    /**
     * Only asks the stack to disconnect. The GATT is closed and the state reset when
     * onConnectionStateChange reports DISCONNECTED.
     */
    @Override
    public void disconnectDevice() {
        BluetoothGatt gatt = mGatt;
        if (gatt != null && getConnectionState() != BluetoothProfile.STATE_DISCONNECTED) {
            setConnectionState(BluetoothProfile.STATE_DISCONNECTING);
            gatt.disconnect();
        }
    }

    /**
     * Clearing mGatt first makes any later callback from this GATT look stale, and
     * onConnectionStateChange closes such a GATT.
     */
    private void closeGatt() {
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if (gatt != null) {
            gatt.close();
        }
        resetState();
    }

    /**
     * The request in flight is dropped together with the queue, so a callback arriving afterwards
     * finds no current request to finish.
     */
    private void resetState() {
        synchronized (mRequests) {
            mRequests.clear();
            mCurrentRequest = null;
        }
        mGattServices.reset();
        mIsGattReady = false;
        mIsGaiaReady = false;
        mDevice = null;
        mMtu = 23;
    }

    private ProtocolInterface protocol() {
        return DeviceData.INSTANCE.getProtocolInterface();
    }

    /**
     * mIsGaiaReady becomes true only after response notifications are enabled, so packets are
     * refused until then. The offset passed to isSameCommand is 0.
     */
    @Override
    public boolean sendRHAPPacket(byte[] packet, boolean isOverwritable) {
        BluetoothGattCharacteristic command =
                mGattServices.getGattServiceRhap().getCharacteristic(protocol().getCommandCharacteristicUUID());
        if (packet == null || !mIsGaiaReady || command == null) {
            Timber.w("sendRHAPPacket: RHAP service not ready");
            return false;
        }
        byte[] replaced = null;
        synchronized (mRequests) {
            if (isOverwritable) {
                // The request in flight has already been polled out of mRequests, so only writes
                // that have not started can be overwritten.
                for (GattRequest request : mRequests) {
                    if (request.type == GattRequest.WRITE_PACKET && isSameCommand(request.value, packet, 0)) {
                        replaced = request.value;
                        request.value = packet;
                        break;
                    }
                }
            }
            if (replaced == null) {
                mRequests.add(new GattRequest(GattRequest.WRITE_PACKET, command, null, packet));
            }
        }
        if (replaced != null) {
            sendMessageToHandlers(GAIA_PACKET_OVERWRITTEN, replaced);
        }
        // The write may start at once if nothing else is in flight. Otherwise it waits for the
        // queue.
        processNextRequest();
        return true;
    }

    @Override
    public void requestBatteryLevel() {
        // The value arrives in onCharacteristicRead as GATT_MESSAGE with
        // GATT_MESSAGE_BATTERY_LEVEL.
        read(mGattServices.getGattServiceBattery(), Characteristics.CHARACTERISTIC_BATTERY_LEVEL);
    }

    @Override
    public void requestBatteryNotifications() {
        BluetoothGattCharacteristic battery = mGattServices.getGattServiceBattery()
                .getCharacteristic(Characteristics.getCharacteristicUUID(Characteristics.CHARACTERISTIC_BATTERY_LEVEL));
        if (battery == null) {
            Timber.w("requestBatteryNotifications: no Battery Level characteristic");
            return;
        }
        // Later levels arrive in onCharacteristicChanged as GAIA_BATTERY_NOTIFICATIONS carrying
        // the raw bytes.
        enableNotification(battery, true);
    }

    @Override
    public void requestFirmwareRevision() {
        read(mGattServices.getGattServiceDeviceInformation(), Characteristics.CHARACTERISTIC_FIRMWARE_REVISION_STRING);
    }

    @Override
    public void requestSerialNumber() {
        read(mGattServices.getGattServiceDeviceInformation(), Characteristics.CHARACTERISTIC_SERIAL_NUMBER_STRING);
    }

    /** Writes the Alert Level of the Immediate Alert service: 0 none, 1 mild, 2 high. */
    @Override
    public void sendImmediateAlertLevel(int level) {
        BluetoothGattCharacteristic alertLevel = mGattServices.getGattServiceImmediateAlert()
                .getCharacteristic(Characteristics.getCharacteristicUUID(Characteristics.CHARACTERISTIC_ALERT_LEVEL));
        if (alertLevel == null) {
            Timber.w("sendImmediateAlertLevel: no Immediate Alert service");
            return;
        }
        // The level is cast to byte, so only its low 8 bits are written. Without a response, the
        // request finishes in onCharacteristicWrite like any write.
        queueRequest(new GattRequest(GattRequest.WRITE_NO_RESPONSE, alertLevel, null, new byte[]{(byte) level}));
    }

    /**
     * Switches notifications of the GAIA data endpoint on or off, the channel RWCP runs on; reports
     * RWCP_SUPPORTED and then RWCP_ENABLED. The upgrade's packets go on the command characteristic
     * (BluetoothService.startUpgrade), each one acknowledged, so nothing else runs on it.
     */
    public void enableRWCP(boolean enabled) {
        BluetoothGattCharacteristic data =
                mGattServices.getGattServiceRhap().getCharacteristic(protocol().getDataCharacteristicUUID());
        // RWCP_SUPPORTED is sent at once. RWCP_ENABLED follows from onNotificationChanged when the
        // descriptor write finishes, or straight away if the characteristic has no configuration
        // descriptor.
        sendMessageToHandlers(GATT_MESSAGE, GATT_MESSAGE_RWCP_SUPPORTED, data != null);
        if (data != null) {
            enableNotification(data, enabled);
        }
    }

    /** An upgrade packet fills one write: the MTU less the 3-byte ATT header, vendor, command and the 4-byte offset. */
    @Override
    protected int getUpgradeDataLength() {
        // Worked example: the default MTU of 23 leaves 23 − 3 − 4 − 4 = 12 bytes. After an MTU of
        // 247 is negotiated, 236 bytes remain.
        return mMtu - 3 - 4 - 4;
    }

    /** Asks for this MTU; the result comes as GATT_MESSAGE MTU_SUPPORTED and MTU_UPDATED. */
    public boolean setMtuSize(int size) {
        // Refused until the link is connected. Otherwise the request is queued like the others. A
        // failure to start it, or a failed result, is reported as MTU_SUPPORTED false by
        // finishRequest.
        if (mGatt == null || getConnectionState() != BluetoothProfile.STATE_CONNECTED) {
            return false;
        }
        GattRequest request = new GattRequest(GattRequest.REQUEST_MTU, null, null, null);
        request.mtu = size;
        queueRequest(request);
        return true;
    }

    private void read(GATTServices.GattService service, String characteristicName) {
        BluetoothGattCharacteristic characteristic =
                service.getCharacteristic(Characteristics.getCharacteristicUUID(characteristicName));
        if (characteristic == null) {
            Timber.w("read: %s not supported by the device", characteristicName);
            return;
        }
        queueRequest(new GattRequest(GattRequest.READ, characteristic, null, null));
    }

    /**
     * setCharacteristicNotification only changes local routing. The device itself switches on
     * through the write of its configuration descriptor, queued below. If the local switch fails,
     * the failure is only logged and no handler message is sent.
     */
    private void enableNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        BluetoothGatt gatt = mGatt;
        if (gatt == null || !gatt.setCharacteristicNotification(characteristic, enabled)) {
            Timber.w("enableNotification failed for %s", characteristic.getUuid());
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(Characteristics.CLIENT_CHARACTERISTIC_CONFIG);
        // With no descriptor to write, the change is reported as successful at once.
        if (descriptor == null) {
            // Nothing to write: notifications are on as far as this side is concerned.
            onNotificationChanged(characteristic, enabled, true);
            return;
        }
        // One of the two library constants is stored as the request's value. finishRequest relies
        // on this, because it tells enable from disable by reference.
        byte[] value = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        queueRequest(new GattRequest(GattRequest.WRITE_DESCRIPTOR, characteristic, descriptor, value));
    }

    /**
     * For the response characteristic, a successful enable makes GAIA ready and a failed enable
     * reports GAIA_NOT_SUPPORTED; disabling reports nothing. For the data characteristic,
     * RWCP_ENABLED is true only for a successful enable.
     */
    private void onNotificationChanged(BluetoothGattCharacteristic characteristic, boolean enabled, boolean success) {
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(protocol().getResponseCharacteristicUUID())) {
            if (enabled && success) {
                mIsGaiaReady = true;
                sendMessageToHandlers(GAIA_READY, null);
            } else if (enabled) {
                sendMessageToHandlers(GAIA_NOT_SUPPORTED, null);
            }
        } else if (uuid.equals(protocol().getDataCharacteristicUUID())) {
            sendMessageToHandlers(GATT_MESSAGE, GATT_MESSAGE_RWCP_ENABLED, enabled && success);
        }
    }

    /**
     * Called both from callers' threads and from GATT callbacks. The lock in processNextRequest
     * decides which of them starts the request.
     */
    private void queueRequest(GattRequest request) {
        synchronized (mRequests) {
            mRequests.add(request);
        }
        processNextRequest();
    }

    /**
     * If the stack refuses to start a request, it is finished as failed and the loop moves to the
     * next one, so one refusal cannot stall the queue. The method returns once a request is in
     * flight or the queue is empty.
     */
    private void processNextRequest() {
        while (true) {
            GattRequest request;
            synchronized (mRequests) {
                if (mCurrentRequest != null || mRequests.isEmpty()) {
                    return;
                }
                request = mRequests.poll();
                mCurrentRequest = request;
            }
            BluetoothGatt gatt = mGatt;
            if (gatt != null && startRequest(gatt, request)) {
                return;
            }
            Timber.w("GATT request %d could not be started", request.type);
            finishRequest(request, false);
        }
    }

    @SuppressWarnings("deprecation")
    private boolean startRequest(BluetoothGatt gatt, GattRequest request) {
        switch (request.type) {
            case GattRequest.WRITE_PACKET:
            case GattRequest.WRITE_NO_RESPONSE:
                // A default-type write waits for the device's write response. A no-response write
                // does not. Both finish in onCharacteristicWrite.
                request.characteristic.setWriteType(request.type == GattRequest.WRITE_PACKET
                        ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                        : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                request.characteristic.setValue(request.value);
                return gatt.writeCharacteristic(request.characteristic);
            case GattRequest.READ:
                return gatt.readCharacteristic(request.characteristic);
            case GattRequest.WRITE_DESCRIPTOR:
                request.descriptor.setValue(request.value);
                return gatt.writeDescriptor(request.descriptor);
            case GattRequest.REQUEST_MTU:
                // The negotiated size arrives in onMtuChanged.
                return gatt.requestMtu(request.mtu);
            default:
                return false;
        }
    }

    /** Ends a request (started or not) and reports its outcome; the caller then starts the next one. */
    private void finishRequest(GattRequest request, boolean success) {
        synchronized (mRequests) {
            if (mCurrentRequest == request) {
                mCurrentRequest = null;
            }
        }
        switch (request.type) {
            case GattRequest.WRITE_PACKET:
                sendMessageToHandlers(success ? GAIA_PACKET_SENT_SUCCESSFULLY : GAIA_ERROR_PACKET_NOT_SENT, request.value);
                break;
            case GattRequest.WRITE_DESCRIPTOR:
                onNotificationChanged(request.characteristic,
                        request.value != BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, success);
                break;
            case GattRequest.REQUEST_MTU:
                // Success is reported in onMtuChanged, together with the new size. Only failure
                // needs a message here.
                if (!success) {
                    sendMessageToHandlers(GATT_MESSAGE, GATT_MESSAGE_MTU_SUPPORTED, false);
                }
                break;
            default:
                break;
        }
    }

    /** Finishes the request in flight if it is of this type, then starts the next one. */
    private void completeCurrent(int type, boolean success) {
        GattRequest request;
        synchronized (mRequests) {
            request = mCurrentRequest;
        }
        // Both write types finish in onCharacteristicWrite, so WRITE_PACKET also matches a
        // no-response write in flight. If the types differ, the request in flight is left alone,
        // and processNextRequest then returns without starting anything.
        if (request != null && (request.type == type
                || (type == GattRequest.WRITE_PACKET && request.type == GattRequest.WRITE_NO_RESPONSE))) {
            finishRequest(request, success);
        }
        processNextRequest();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Timber.d("onConnectionStateChange status %d, state %d", status, newState);
            // A callback from a GATT that is no longer mGatt belongs to an abandoned connection.
            // It is closed and ignored.
            if (gatt != mGatt) {
                gatt.close();
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                setConnectionState(BluetoothProfile.STATE_CONNECTED);
                // If discovery cannot be started, the link is dropped, because nothing else can
                // proceed without services.
                if (!gatt.discoverServices()) {
                    disconnectDevice();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // closeGatt resets the queue and the ready flags before DISCONNECTED is reported,
                // so handlers see a fully reset service.
                closeGatt();
                setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Timber.w("onServicesDiscovered failed, status %d", status);
                sendMessageToHandlers(GAIA_NOT_SUPPORTED, null);
                return;
            }
            // The protocol's service UUID selects which discovered service becomes the RHAP
            // service.
            mGattServices.setServices(gatt, protocol().getGattServiceUUID());
            mIsGattReady = true;
            sendMessageToHandlers(GATT_SUPPORT, mGattServices);
            sendMessageToHandlers(GATT_READY, null);
            // GATT readiness is reported even when the device lacks the RHAP service, so the
            // standard services stay usable.
            GATTServices.GattService rhap = mGattServices.getGattServiceRhap();
            BluetoothGattCharacteristic response = rhap.getCharacteristic(protocol().getResponseCharacteristicUUID());
            if (response == null || rhap.getCharacteristic(protocol().getCommandCharacteristicUUID()) == null) {
                Timber.w("The device has no RHAP/GAIA service");
                sendMessageToHandlers(GAIA_NOT_SUPPORTED, null);
                return;
            }
            // GAIA_READY follows from onNotificationChanged once this descriptor write succeeds.
            enableNotification(response, true);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            if (value == null) {
                return;
            }
            // The copy keeps the bytes handed to the handlers fixed, even if a later notification
            // replaces the characteristic's value.
            value = value.clone();
            UUID uuid = characteristic.getUuid();
            if (uuid.equals(protocol().getResponseCharacteristicUUID())) {
                // The upgrade handler gets first claim on a response notification. Only what it
                // does not consume goes to the handlers as GAIA_PACKET.
                if (!receiveUpgradePacket(value)) {
                    sendMessageToHandlers(GAIA_PACKET, value);
                }
            } else if (uuid.equals(Characteristics.getCharacteristicUUID(Characteristics.CHARACTERISTIC_BATTERY_LEVEL))) {
                sendMessageToHandlers(GAIA_BATTERY_NOTIFICATIONS, value);
            } else {
                Timber.d("Notification from %s", Characteristics.INSTANCE.getCharacteristicName(uuid.toString()));
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            // A failed status or an empty value sends nothing to the handlers. The request is
            // still finished below, so the queue moves on.
            if (status == BluetoothGatt.GATT_SUCCESS && value != null && value.length > 0) {
                String name = Characteristics.INSTANCE.getCharacteristicName(characteristic.getUuid().toString());
                switch (name) {
                    case Characteristics.CHARACTERISTIC_BATTERY_LEVEL:
                        // Masked so the level comes out as 0–255 instead of a negative byte.
                        sendMessageToHandlers(GATT_MESSAGE, GATT_MESSAGE_BATTERY_LEVEL, value[0] & 0xFF);
                        break;
                    case Characteristics.CHARACTERISTIC_FIRMWARE_REVISION_STRING:
                        sendMessageToHandlers(GATT_MESSAGE, GATT_MESSAGE_FIRMWARE_REVISION,
                                new String(value, StandardCharsets.UTF_8).trim());
                        break;
                    case Characteristics.CHARACTERISTIC_SERIAL_NUMBER_STRING:
                        sendMessageToHandlers(GATT_MESSAGE, GATT_MESSAGE_SERIAL_NUMBER,
                                new String(value, StandardCharsets.UTF_8).trim());
                        break;
                    default:
                        break;
                }
            } else {
                Timber.w("onCharacteristicRead %s failed, status %d", characteristic.getUuid(), status);
            }
            // Success follows the status alone, even when an empty value produced no message.
            completeCurrent(GattRequest.READ, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The type is passed as WRITE_PACKET, which completeCurrent also accepts for a
            // no-response write.
            completeCurrent(GattRequest.WRITE_PACKET, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            completeCurrent(GattRequest.WRITE_DESCRIPTOR, status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            // On success, the new MTU is stored before MTU_UPDATED is sent, so handlers that react
            // to it see the new getUpgradeDataLength.
            boolean success = status == BluetoothGatt.GATT_SUCCESS;
            if (success) {
                sendMessageToHandlers(GATT_MESSAGE, GATT_MESSAGE_MTU_SUPPORTED, true);
                mMtu = mtu;
                sendMessageToHandlers(GATT_MESSAGE, GATT_MESSAGE_MTU_UPDATED, mtu);
            }
            // A failed MTU request is reported by finishRequest as MTU_SUPPORTED false.
            completeCurrent(GattRequest.REQUEST_MTU, success);
        }
    };
}
