/*
 * Forwards devices from classic Bluetooth discovery to one listener; intents with other actions
 * are dropped.
 */
package com.taltetix.rhaconnect.receivers

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives BluetoothDevice.ACTION_FOUND (classic discovery) and hands each found device to the listener.
 */
class BREDRDiscoveryReceiver(private val listener: BREDRDiscoveryListener) : BroadcastReceiver() {

    interface BREDRDiscoveryListener {
        fun onDeviceFound(device: BluetoothDevice?)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == BluetoothDevice.ACTION_FOUND) {
            // The extra may be missing, hence the nullable device; the listener must handle null.
            listener.onDeviceFound(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE))
        }
    }
}
