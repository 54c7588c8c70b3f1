package com.taltetix.rhaconnect.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * The GATT services found on the connected device by service discovery: the vendor's RHAP/GAIA
 * service (ProtocolInterface.gattServiceUUID) and the standard Battery, Device Information and
 * Immediate Alert services. Sent to the screens with the GATT_SUPPORT message.
 */
public class GATTServices {

    public static final UUID SERVICE_BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID SERVICE_IMMEDIATE_ALERT = UUID.fromString("00001802-0000-1000-8000-00805f9b34fb");

    /** One discovered (or missing) service. */
    public static class GattService {
        private BluetoothGattService mService;

        public boolean isSupported() {
            return mService != null;
        }

        public BluetoothGattService getService() {
            return mService;
        }

        /** The characteristic with this UUID in the service, or null. */
        public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
            return mService == null || uuid == null ? null : mService.getCharacteristic(uuid);
        }
    }

    private final GattService mGattServiceRhap = new GattService();
    private final GattService mGattServiceBattery = new GattService();
    private final GattService mGattServiceDeviceInformation = new GattService();
    private final GattService mGattServiceImmediateAlert = new GattService();

    public GattService getGattServiceRhap() {
        return mGattServiceRhap;
    }

    public GattService getGattServiceBattery() {
        return mGattServiceBattery;
    }

    public GattService getGattServiceDeviceInformation() {
        return mGattServiceDeviceInformation;
    }

    public GattService getGattServiceImmediateAlert() {
        return mGattServiceImmediateAlert;
    }

    /** Fills the services from a finished discovery; rhapServiceUuid is the vendor service of the device's protocol. */
    public void setServices(BluetoothGatt gatt, UUID rhapServiceUuid) {
        mGattServiceRhap.mService = rhapServiceUuid == null ? null : gatt.getService(rhapServiceUuid);
        mGattServiceBattery.mService = gatt.getService(SERVICE_BATTERY);
        mGattServiceDeviceInformation.mService = gatt.getService(SERVICE_DEVICE_INFORMATION);
        mGattServiceImmediateAlert.mService = gatt.getService(SERVICE_IMMEDIATE_ALERT);
    }

    public void reset() {
        mGattServiceRhap.mService = null;
        mGattServiceBattery.mService = null;
        mGattServiceDeviceInformation.mService = null;
        mGattServiceImmediateAlert.mService = null;
    }
}
