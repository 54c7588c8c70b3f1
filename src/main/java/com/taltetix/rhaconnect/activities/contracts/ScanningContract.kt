/*
 * Describes scanning as a view and a presenter. The presenter starts and stops scans, keeps a
 * scanning flag and a scanning time, and receives service messages and item selections. The view
 * keeps the device list, runs the scan animation and can start one of three homescreen activities.
 */
package com.taltetix.rhaconnect.activities.contracts

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Message

/**
 * Contract between the ScanningPresenter and ScanningActivity as well as its respective ScanningFragments.
 */
interface ScanningContract {
    interface View : ServiceContract.View {
        fun onReceiveGattMessage(msg: Message)
        fun onReceiveRhapMessage(msg: Message)
        fun updateDeviceInformation()
        /**
         * All three start methods take the same four arguments, including isMock, so a caller
         * picks the homescreen by choosing the method, not by an argument.
         */
        fun startKelvinHomescreenActivity(
            address: String,
            prodId: String,
            deviceName: String,
            isMock: Boolean
        )

        fun startMaxwellHomescreenActivity(
            address: String,
            prodId: String,
            deviceName: String,
            isMock: Boolean
        )

        fun startBellHomescreenActivity(
            address: String,
            prodId: String,
            deviceName: String,
            isMock: Boolean
        )

        fun pauseScanningAnim()
        fun showHowToConnectFragment()
        fun updateUIBody(update: String)
        fun startAnimation()
        fun restart()
        fun hasPermissions(): Boolean
        fun setHowToConnectFragment()
        fun clearDevices()
        fun getBluetoothAdapter(): BluetoothAdapter?
        fun connectToCurrentlySavedMacAddress()
        fun onRhapReady()
        fun removeVirtualDevices()
        /**
         * isMock defaults to false, so callers can omit it for non-mock devices; overriding
         * implementations cannot restate that default.
         */
        fun addDevice(
            device: BluetoothDevice,
            prodId: String,
            hashString: String,
            rssi: Int,
            isMock: Boolean = false
        ): Boolean
        fun contains(macAddress: String) : Boolean
    }

    interface Presenter {
        fun isScanning(): Boolean
        fun setIsScanning(isScanning: Boolean)
        /**
         * isSilent defaults to false, so calling startScan() with no argument is the same as
         * calling startScan(false).
         */
        fun startScan(isSilent: Boolean = false)
        fun stopScan()
        fun setScanningTime(scanningTime: Long)
        fun handleMessageFromService(msg: Message)
        fun onItemSelected(
            device: BluetoothDevice,
            prodId: String,
            isMock: Boolean
        )

        fun connectToCurrentlySavedMacAddress()
        fun resetTimeout()
    }
}
