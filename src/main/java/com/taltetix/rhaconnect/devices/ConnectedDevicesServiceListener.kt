/*
 * Refreshes the shared DeviceData snapshot of connected classic devices when a Bluetooth profile
 * proxy connects. It records all addresses, fires legacyCallback for a legacy product, counts the
 * connected devices also seen in ScanningManager scan results and, when asked, takes the MAC
 * address of the only such device. connectionCallback runs and then ClassicConnectionEvent is
 * posted, both after DeviceData is updated.
 */
package com.taltetix.rhaconnect.devices

import android.annotation.SuppressLint
import android.bluetooth.BluetoothProfile
import com.taltetix.rhaconnect.blescanning.ScanningManager
import com.taltetix.rhaconnect.event.ClassicConnectionEvent
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class ConnectedDevicesServiceListener internal constructor(private val legacyCallback: () -> Unit,
    private val shouldSetMacAddress: Boolean, private val connectionCallback: () -> Unit
    ) : BluetoothProfile.ServiceListener {
    override fun onServiceDisconnected(profile: Int) = Unit
    @SuppressLint("MissingPermission")
    override fun onServiceConnected(profile: Int, proxy: BluetoothProfile?) {
        val list = proxy?.connectedDevices.orEmpty().toMutableList()
        DeviceData.currentlyConnectedDevices.clear()
        DeviceData.currentlyConnectedDevices.addAll(list.map { it.address })
        // Reset first so legacyCallback fires at most once per proxy connection, even when several
        // legacy products are connected.
        DeviceData.hasLegacyProductBeenFound = false
        list.forEach {
            if (RhaDeviceType.isDeviceLegacyRhaProduct(it.name)
                    && !DeviceData.hasLegacyProductBeenFound) {
                DeviceData.hasLegacyProductBeenFound = true
                legacyCallback()
            }
        }
        val currentlyConnectedRhaDevices = list.filter { btDevice ->
            ScanningManager.scanResults.values.map {
                it.bluetoothDevice }.contains(btDevice)
        }
        DeviceData.currentlyConnectedRhaDevicesCount = currentlyConnectedRhaDevices.size
        // With zero or several matching devices macAddress is left unchanged.
        if (shouldSetMacAddress && currentlyConnectedRhaDevices.size == 1) {
            Timber.d("list size = 1")
            DeviceData.macAddress = currentlyConnectedRhaDevices.first().address
        }
        Timber.d("Devices listened for ${DeviceData.currentlyConnectedDevices}; ${DeviceData.macAddress}")
        connectionCallback()
        EventBus.getDefault().post(ClassicConnectionEvent())
    }
}
