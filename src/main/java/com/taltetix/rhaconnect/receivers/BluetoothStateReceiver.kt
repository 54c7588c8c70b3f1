/*
 * Turns system Bluetooth broadcasts into calls on a BroadcastReceiverListener and, when an ACL
 * link comes up, ties the connected device back to the app's own scan results. Adapter state
 * changes are read from EXTRA_STATE. ACL disconnect and connect events reach the listener only
 * through a callback passed to DeviceData.listenForCurrentlyConnectedDevice. A connected device
 * found among ScanningManager's scan results has its address saved in DeviceData, and
 * ScanningManager is asked to connect to it. ScanningManager.forceReconnect is shared state: while
 * it is set, an adapter turn-off is treated as part of a restart and is not reported.
 */
package com.taltetix.rhaconnect.receivers

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Parcelable

import com.taltetix.rhaconnect.blescanning.ScanningManager
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.Tracking

import timber.log.Timber

/**
 * The listener passed in receives every callback; the receiver keeps no other state of its own.
 */
class BluetoothStateReceiver(internal val mListener: BroadcastReceiverListener) : BroadcastReceiver() {

    /**
     * Handles Bluetooth adapter state changes and ACL connect/disconnect events.
     * On ACL connection, we parse the device received and then check if it is
     * contained within our scan results.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with no action is logged through Tracking and otherwise ignored.
        val action = intent.action

        if (action == null) {
            Tracking.logException(null, "BluetoothStateReceiver: the action returned in 'onReceive' is null", null)
            return
        }

        if (action == BluetoothAdapter.ACTION_STATE_CHANGED) {
            Timber.d("onReceive ACTION_STATE_CHANGED")
            // If the extra is missing, the ERROR default matches no branch below, so nothing
            // happens; intermediate turning-on and turning-off states are ignored in the same way.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)

            when (state) {
                BluetoothAdapter.STATE_OFF -> {
                    Timber.d("onReceiveBluetoothAdapter.STATE_OFF, device is now disconnected")
                    // When a forced restart is in progress, the listener never hears
                    // onBluetoothDisabled; 5000 ms later the flag is cleared and the adapter is
                    // switched back on, which should later arrive here as STATE_ON.
                    if (ScanningManager.forceReconnect) {
                        // A Handler built with no arguments posts to the looper of the thread
                        // running onReceive.
                        Handler().postDelayed(
                            {
                                ScanningManager.forceReconnect = false
                                BluetoothAdapter.getDefaultAdapter().enable()
                            }, 5000
                        )
                    } else {
                        mListener.onBluetoothDisabled()
                    }
                }
                BluetoothAdapter.STATE_ON -> mListener.onBluetoothEnabled()
            }
        }

        if (action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
            // The listener is notified from inside the DeviceData callback, so it is told only
            // when DeviceData invokes that callback.
            DeviceData.listenForCurrentlyConnectedDevice(true, connectionCallback = {
                Timber.d("onReceive ACTION_ACL_DISCONNECTED, device is now disconnected")
                mListener.onBluetoothDisconnected()
            })
        }

        if (action == BluetoothDevice.ACTION_ACL_CONNECTED) {
            // A wait of 5 seconds is set before trying to connect
            Handler().postDelayed(
                {
                    DeviceData.listenForCurrentlyConnectedDevice(connectionCallback = {
                        Timber.d("onReceive ACTION_ACL_CONNECTED")

                        /*
                        Verify that the bluetoothDevice was extracted, and then check if it's
                        contained within our scan results, if so get the MAC address as a String,
                        and then assign that to our Devices currentlyConnectedDevice.
                         */
                        if (intent.hasExtra(BluetoothDevice.EXTRA_DEVICE) && intent.getParcelableExtra<Parcelable?>(BluetoothDevice.EXTRA_DEVICE) != null) {

                            val scanResults: Map<String, ScanningManager.RhaBluetoothDevice> = ScanningManager.scanResults
                            // Devices are pulled out of the scan-result map so that contains
                            // compares BluetoothDevice objects, which are equal when their
                            // addresses match.
                            val bluetoothDevices: ArrayList<BluetoothDevice> = ArrayList()

                            for (scanResult in scanResults) {
                                bluetoothDevices.add(scanResult.value.bluetoothDevice)
                            }

                            if (bluetoothDevices.contains(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))) {
                                val currentlyConnectedDevice = intent.getParcelableExtra<Parcelable?>(BluetoothDevice.EXTRA_DEVICE) as BluetoothDevice
                                handleScanResultContainingConnectedDevice(currentlyConnectedDevice)
                            }
                        }

                        // This runs whether or not the device was among the scan results.
                        mListener.onBluetoothConnected()
                    })
                },
                5000
            )
        }
    }

    /**
     * This allows us to connect to the currentlyConnectedMacAddress
     * and records it among the currently connected devices
     * @param bluetoothDevice: the BluetoothDevice that has the MAC address we want to connect to
     */
    internal fun handleScanResultContainingConnectedDevice(bluetoothDevice: BluetoothDevice) {
        // The address is stored in DeviceData first, and only then is ScanningManager asked to
        // connect.
        val currentlyConnectedMacAddress = bluetoothDevice.address
        DeviceData.macAddress = currentlyConnectedMacAddress
        ScanningManager.connectToCurrentlySavedMacAddress()

        // This guard keeps the address list free of duplicates. For example, two ACL_CONNECTED
        // events for the same address leave a single entry.
        if (!DeviceData.currentlyConnectedDevices.contains(currentlyConnectedMacAddress)) {
            DeviceData.currentlyConnectedDevices.add(currentlyConnectedMacAddress)
        }
    }

    /**
     * Callbacks for Bluetooth state changes
     */
    interface BroadcastReceiverListener {
        fun onBluetoothDisabled()
        fun onBluetoothDisconnected()
        fun onBluetoothEnabled()
        fun onBluetoothConnected()
    }

}
