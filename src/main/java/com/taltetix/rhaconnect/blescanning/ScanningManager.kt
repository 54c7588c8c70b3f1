/*
 * Runs BLE discovery for the app's devices and turns raw advertisements into the list the scanning
 * view shows and selects from. startScan registers a BtleScanCallback over the shared scanResults
 * map. Each advertisement is decoded into a product code and a hash string, then matched against
 * DeviceData.currentlyConnectedDevices by hash or by address before it reaches the view. When
 * connected devices exist, the first matching result opens a 3 second window, after which
 * filterCurrentScanResults keeps one result per connected device. onItemSelected ends the scan,
 * sets the transport and MAC address in DeviceData, and asks the view to open the matching home
 * screen.
 */
package com.taltetix.rhaconnect.blescanning

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import com.taltetix.rhaconnect.BuildConfig
import com.taltetix.rhaconnect.activities.contracts.ScanningContract
import com.taltetix.rhaconnect.activities.presenters.ServicePresenter
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.devices.RhaDeviceType
import com.taltetix.rhaconnect.jni.JniInterface
import com.taltetix.rhaconnect.timeout.Timeout
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.orTrue
import com.taltetix.rhaconnect.utils.then
import java.nio.ByteBuffer
import java.nio.ByteOrder
import timber.log.Timber

/**
 * As an object, one set of scan state is shared process-wide; the nested callback reads and writes
 * callback, scanningState and findDevice through it.
 */
object ScanningManager : ServicePresenter<ScanningContract.View>(),
    ScanningContract.Presenter {
    val TAG: String = javaClass.simpleName

    /**
     * With no view set, startScan gets no adapter and returns without scanning.
     */
    internal var callback: ScanningContract.View? = null

    private var bluetoothLeScanner: BluetoothLeScanner? = null

    var scanCallback: BtleScanCallback? = null
    internal var scanningDelay: Handler? = null
    var scanningTimeout: Timeout? = null
    private var scanningActive = false
    /**
     * Goes from NOT_STARTED to STARTED on the first result while connected devices exist, and to
     * FINISHED when the 3 second window ends.
     */
    var scanningState = ScanningState.NOT_STARTED
    /**
     * Keyed by advertised MAC address, or by "Virtual <trueName>" for mock entries. startScan
     * hands this same map to BtleScanCallback as mScanResults, and its insertion order decides
     * which entry filterCurrentScanResults keeps as the latest.
     */
    var scanResults = mutableMapOf<String, RhaBluetoothDevice>()
    /**
     * Set on the first registration failure, so onScanFailed disables the adapter at most once
     * while it stays set.
     */
    var forceReconnect = false

    enum class ScanningState {
        NOT_STARTED, STARTED, FINISHED
    }

    /**
     * Rebuilds the hash a device advertises from its classic MAC address. The six address bytes,
     * the prodId bytes and the bytes of "RHA" go to JniInterface.hashJNI, and the result is
     * byte-swapped and printed as eight lowercase hex digits. Addresses that are not 17 characters
     * long return false. A 17-character string whose tokens are not hex makes toInt throw.
     */
    private fun compareHashValues(macAddressStr: String, prodId: String, hashValue: String) : Boolean {
        if (macAddressStr.length == 17) {
            val macAddressTokens = macAddressStr.split(":")
            val macAddressBytes = ByteArray(6)
            for (i in 0..5) {
                val byteValue = macAddressTokens[i].toInt(16)
                macAddressBytes[i] = byteValue.toByte()
            }
            val hashString = prodId
            val hashStringBytes = hashString.toByteArray()
            val data = macAddressBytes + hashStringBytes + "RHA".toByteArray()
            val hashedValue = JniInterface.hashJNI(data, data.size)
            val rhaBrandHash = Integer.reverseBytes(hashedValue)
            val hashValue2 = String.format("%08x", rhaBrandHash)
            var hashValue3 = hashValue
            // The advertised hash comes from "%04x" and can be shorter than eight digits, so it is
            // left-padded; for example "1a2b" becomes "00001a2b" before the compare.
            while (hashValue3.length < 8) {
                hashValue3 = "0${hashValue3}"
            }
            if (hashValue2 == hashValue3) {
                Timber.d("Scanning:findDevice: Device Found by hash comparison. Mac Address ${macAddressStr}, prodId ${prodId}, Ble hash $hashValue, Classic hash " +
                        "$hashValue2, data ${ByteArrayUtils.byteArrayToHexString(data)}")

            }
            return hashValue2 == hashValue3
        }
        return false
    }

    fun setCallback(callback: ScanningContract.View?) {
        this.callback = callback
    }

    override fun isScanning(): Boolean {
        return scanningActive
    }

    override fun setIsScanning(isScanning: Boolean) {
        scanningActive = isScanning
    }

    override fun startScan(isSilent: Boolean) {
        // A missing view counts as having permissions, and a call made while a scan is already
        // running does nothing.
        if (callback?.hasPermissions().orTrue() && !scanningActive) {
            if (!isSilent) {
                callback?.startAnimation()
            }
            // A new callback is made for each scan, but it writes into the same scanResults map,
            // so earlier results persist across scans.
            scanCallback = BtleScanCallback(scanResults)
            bluetoothLeScanner = callback?.getBluetoothAdapter()?.bluetoothLeScanner

            // If no scanner is returned, because there is no view or the adapter gives none, the
            // function returns and scanningActive stays false.
            bluetoothLeScanner?.also { scanner ->
                scanner.startScan(scanCallback)
            } ?:

            run {
                return
            }
            scanningActive = true
            Timber.d("Started scanning.")
        }
    }

    override fun stopScan() {
        if (!scanningActive) {
            return
        }
        // The platform scanner is only told to stop while the adapter is enabled, but the flag is
        // cleared either way so a later startScan can run.
        if (callback?.getBluetoothAdapter()?.isEnabled.orFalse()) {
            bluetoothLeScanner?.stopScan(scanCallback)
        }
        scanningActive = false
        Timber.d("Stopped scanning.")
    }

    override fun setScanningTime(scanningTime: Long) {
        // not needed
    }

    override fun resetTimeout() {
        // not needed
    }

    override fun connectToCurrentlySavedMacAddress() {
        callback?.connectToCurrentlySavedMacAddress()
    }

    /**
     * Mock selections are named "Virtual <trueName>", matching the keys addVirtualDevices uses. An
     * unknown prodId leaves transportType at TRANSPORT_AUTO and opens no screen.
     */
    override fun onItemSelected(device: BluetoothDevice, prodId: String, isMock: Boolean) {
        stopScan()
        DeviceData.transportType = BluetoothDevice.TRANSPORT_AUTO
        val deviceType = RhaDeviceType.identifyFromProdId(prodId)
        val deviceName = isMock.then("Virtual ${deviceType.trueName}") ?: device.name

        when (prodId) {
            RhaDeviceType.DEVICE_BELL.prodId -> {
                // Bell defaults to BR/EDR when no transport is saved. Kelvin defaults to 0, which
                // handleBleMacAddress treats as BLE, and Maxwell is always BLE.
                val transport = SharedPref.instance()
                    .getBellTransport(BluetoothDevice.TRANSPORT_BREDR)
                val transportName = (transport == BluetoothDevice.TRANSPORT_BREDR).then("BR_EDR") ?: "BLE"
                Timber.d("Bell selected over %s",transportName)
                handleBleMacAddress(device, transport)
                callback?.startBellHomescreenActivity(device.address, prodId, deviceName, isMock)
            }
            RhaDeviceType.DEVICE_KELVIN.prodId -> {
                val transport = SharedPref.instance()
                    .getKelvinTransport(0)
                val transportName = (transport == BluetoothDevice.TRANSPORT_BREDR).then("BR_EDR") ?: "BLE"
                Timber.d("Kelvin selected over %s",transportName)
                handleBleMacAddress(device, transport)
                callback?.startKelvinHomescreenActivity(device.address, prodId, deviceName, isMock)
            }
            RhaDeviceType.DEVICE_MAXWELL.prodId -> {
                handleBleMacAddress(device, 0)
                callback?.startMaxwellHomescreenActivity(device.address, prodId, deviceName, isMock)
            }
            else -> {
                Tracking.logException(TAG, "onItemSelected unrecognized ProdId $prodId")
            }
        }
    }

    /**
     * Sets DeviceData.macAddress for the chosen transport. Over BLE the advertised address is used
     * directly. Otherwise an address already in currentlyConnectedDevices is used as is. For any
     * other address, the stored scan result is looked up and the first connected address that
     * findDevice matches to it is taken.
     */
    private fun handleBleMacAddress(device: BluetoothDevice, bluetoothTransport: Int) {
        DeviceData.transportType = bluetoothTransport
        // Transport 0 stands for BLE here
        if (bluetoothTransport == 0) {
            Timber.d("Selected over BLE")
            DeviceData.macAddress = device.address
        } else {
            if (!DeviceData.currentlyConnectedDevices.contains(device.address)) {
                // Use the mac address of the connected device whose hash matches this BLE advertisement
                val currentBleDevice = scanResults.entries.find { device.address == it.value.bluetoothDevice.address }
                // If no scan result or no connected device matches, DeviceData.macAddress keeps
                // its previous value.
                currentBleDevice?.let { currentDevice ->
                    DeviceData.currentlyConnectedDevices.find{ test ->
                        findDevice(currentDevice.value.bluetoothDevice, test, currentDevice.value.prodId, currentDevice.value.hashString)
                    }.also { found ->
                        found?.let {
                            DeviceData.macAddress = it
                        }
                    }
                }
            } else {
                DeviceData.macAddress = device.address
            }
            Timber.d("Selected over BR_EDR")
        }
    }

    /**
     * Keeps at most one scan result per connected device. The results are copied and the map
     * cleared. Then, for each connected address, the last matching entry in insertion order is put
     * back. Results that match no connected device are dropped, and a result matching two
     * connected devices is put back once under its key.
     */
    fun filterCurrentScanResults() {
        synchronized(this) {
            val currentResults = mutableMapOf<String, RhaBluetoothDevice>()
            currentResults.putAll(scanResults)
            scanResults.clear()
            for (connectedDevice in DeviceData.currentlyConnectedDevices) {
                val deviceMap = mutableMapOf<String, RhaBluetoothDevice>()
                for (item in currentResults) {
                    if (findDevice(item.value.bluetoothDevice, connectedDevice, item.value.prodId, item.value.hashString)) {
                        deviceMap[item.key] = item.value
                    }
                }
                if (deviceMap.isEmpty()) {
                    continue
                }
                val topLatestDevice = deviceMap.toList().last()
                scanResults.put(topLatestDevice.first, topLatestDevice.second)
            }
        }
    }

    /**
     * Matches a scanned device to a connected classic address, first by the recomputed hash and
     * then, except for Kelvin, by equal addresses. A null device fails the address check.
     */
    fun findDevice(device: BluetoothDevice?, classicAddress : String, prodId: String, bleHash: String) : Boolean {
        if (compareHashValues(classicAddress, prodId, bleHash)) {
            return true
        }
        // For Kelvin, hash value is the only option and the mac address check is skipped
        if (prodId == RhaDeviceType.DEVICE_KELVIN.prodId) {
            return false
        }
        val isSameMacAddress = device?.address == classicAddress
        if (isSameMacAddress) {
            Timber.d("Scanning:findDevice: Device Found by direct mac address comparison ${classicAddress}, prodId ${prodId}")
        }
        return isSameMacAddress
    }

    // Classes
    data class RhaBluetoothDevice(
        val bluetoothDevice: BluetoothDevice,
        val prodId: String,
        val hashString: String,
        val rssi: Int,
        var isMock: Boolean = false
    )

    /**
     * Decodes each advertisement and decides whether it enters the shared results and the view.
     * The map is supplied by startScan, and all other state is read through ScanningManager.
     */
    class BtleScanCallback(val mScanResults: MutableMap<String, RhaBluetoothDevice>) : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val advertisedBytes = result.scanRecord?.bytes ?: byteArrayOf()
            var bits = ""
            for (i in advertisedBytes.indices) {
                bits += String.format("%02x ", advertisedBytes[i])
            }
            // A result without a scan record is dropped with a warning.
            val scanRecord: ScanRecord = result.scanRecord ?: run {
                Timber.w("result.getScanRecord() returned null")
                return
            }
            val bleData = BleScanRecordParser.parseAdvertisingData(scanRecord.bytes)
            val manufacturerDataStr = getManufacturerData(bleData)
            onResult(result.device, result.device.address, getDeviceNameDirectly(bleData), manufacturerDataStr, result.rssi)
        }

        private fun onResult(device: BluetoothDevice, macAddress: String, deviceName: String, manufacturerDataStr: String, rssi: Int) {
            if (manufacturerDataStr.isEmpty()) {
                return
            }
            // The manufacturer data hex is turned back into bytes and reversed before wrapping, so
            // the offsets below count from the end of the advertised bytes.
            val deviceData: ByteBuffer = ByteBuffer.wrap(ByteArrayUtils.byteArrayReverse(ByteArrayUtils.hexStringToByteArray(manufacturerDataStr)))
            val bytesSize = deviceData.array().size
            deviceData.order(ByteOrder.LITTLE_ENDIAN)
            val brandCode: Short
            val prodCode: String
            var revision = 0
            val deviceCode = deviceData.getShort(0)
            // Advertisements whose first short, read little-endian, is not 0x664 are ignored.
            if (deviceCode != 0x664.toShort()) {
                return
            }
            try {
                // Reading offset 6 needs at least 8 bytes; a shorter buffer throws, and the result
                // is logged and dropped.
                brandCode = deviceData.getShort(6)
                // The product code is two letters taken from the low ten bits: bits 0-4 and bits
                // 5-9 are each added to 'A'. For example, 0x00C1 has low bits 1 and upper bits 6,
                // giving "BG".
                prodCode = String.format("%c%c", ((brandCode.toInt() and 0x1F) + 'A'.code).toByte(), (((brandCode.toInt() and 0x3E0) shr 5) + 'A'.code).toByte())
                deviceData.order(ByteOrder.BIG_ENDIAN)
                // The revision is read big-endian from offsets 2 to 5 and then serves as the
                // advertised hash string.
                revision = deviceData.getInt(2)
            } catch (e: Exception) {
                val bytes = deviceData.array()
                Timber.e("Failed to parse Advertising Data ${ByteArrayUtils.byteArrayToHexString(bytes)}\n ${e.message}")
                return
            }
            // Gives at least four lowercase digits and up to eight for a full int, matching the
            // format compareHashValues produces.
            val revisionStr = String.format("%04x", revision)
            // Addresses the view already lists are skipped entirely.
            if (!deviceFound(macAddress)) {
                val bytes = deviceData.array()
                Timber.d("ScanningDevice: Device not found ${ByteArrayUtils.byteArrayToHexString(bytes)}")
                // With manualDebug set, every new device is listed whatever follows, and it may be
                // added again below.
                if (ScanningActivity.manualDebug) {
                    Timber.d("ScanningDevice Information: Device name ${device.name}, Mac Address ${device.address}")
                    mScanResults[macAddress] = RhaBluetoothDevice(device, prodCode, revisionStr, rssi)
                    callback?.addDevice(device, prodCode, revisionStr, rssi)
                }
                if (DeviceData.currentlyConnectedDevices.isNotEmpty()) {
                    Timber.d("ScanningDevice: Currently connected devices is not empty")
                    val hasAlreadyConnected = DeviceData.currentlyConnectedDevices.find { test ->
                        findDevice(device, test, prodCode, revisionStr)
                    }
                    val oldDevice = hasAlreadyConnected
                    // A scanned device that matches a connected one replaces any stored entries
                    // with the same hash string, so one physical device is listed once even if it
                    // advertises under a new address.
                    if (oldDevice != null) {
                        synchronized(this) {
                            val iterator: MutableIterator<Map.Entry<String, RhaBluetoothDevice>> =
                                mScanResults.iterator()
                            // Iterate through the mutable Map
                            while (iterator.hasNext()) {
                                val entry  = iterator.next()
                                if (entry.value.hashString == revisionStr) {
                                    iterator.remove()
                                }
                            }
                        }
                        mScanResults[macAddress] = RhaBluetoothDevice(device, prodCode, revisionStr, rssi)
                        callback?.addDevice(device, prodCode, revisionStr, rssi)
                        // check if we have multiple reconnectable devices
                        if (DeviceData.currentlyConnectedDevices.size == 1) {
                            // With exactly one connected device there is no choice to make, so its
                            // classic address is saved, the view connects and scanning stops.
                            DeviceData.macAddress = oldDevice
                            callback?.connectToCurrentlySavedMacAddress()
                            ScanningManager.stopScan()
                            return
                        }
                    }
                    // The first result while connected devices exist opens a 3000 ms window on a
                    // Handler bound to the calling thread's looper. When the window ends, results
                    // are filtered and the view is refreshed. Results that arrive during the
                    // window only accumulate, and once FINISHED each new result refreshes the view
                    // at once.
                    if (scanningState == ScanningState.NOT_STARTED) {
                        scanningState = ScanningState.STARTED
                        scanningDelay = Handler()
                        scanningDelay?.postDelayed({
                            scanningState = ScanningState.FINISHED
                            filterCurrentScanResults()
                            callback?.updateDeviceInformation()
                        }, 3000)
                    } else {
                        if (scanningState == ScanningState.FINISHED) {
                            callback?.updateDeviceInformation()
                        }
                    }
                } else {
                    Timber.d("ScanningDevice: Currently connected devices is empty")
                    // Build flavor check
                    if (BuildConfig.FLAVOR.contains("beta")) {
                        mScanResults[macAddress] = RhaBluetoothDevice(device, prodCode, revisionStr, rssi)
                        callback?.addDevice(device, prodCode, revisionStr, rssi)
                    }
                }
            }
        }

        private fun deviceFound(macAddress: String): Boolean {
            // A missing view means no device counts as already listed.
            return callback?.contains(macAddress).orFalse()
        }

        private fun getDeviceNameDirectly(bleData: BleAdvertisedData?): String {
            return bleData?.name ?: ""
        }


        private fun getManufacturerData(bleData: BleAdvertisedData?): String {
            return bleData?.manufacturerData ?: ""
        }

        /**
         * Batched results take the same path as single ones; the callback type passed on is not
         * used by onScanResult.
         */
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            for (result in results) {
                addScanResult(result)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // On a registration failure, turn Bluetooth off once
            if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
                if (!forceReconnect) {
                    forceReconnect = true
                    BluetoothAdapter.getDefaultAdapter().disable()
                }
            }

            // Every failure is reported, including the registration case handled above.
            Tracking.logException(message = "BLE Scan Failed with code $errorCode")
        }

        private fun addScanResult(result: ScanResult) {
            val device = result.device
            Timber.d("addScanResult device $device")
            onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
        }

        /**
         * Only runs when the app version flags contain "enableVirtualDevices". Each device type
         * with prodId "BG" or "BH" gets a placeholder address ending in its id, which stays a
         * valid address only while id is a single digit. The entry uses hash "mock" and rssi -1
         * and is stored under "Virtual <trueName>".
         */
        fun addVirtualDevices() {
            val isManifestEnabled = DownloadHelper.getAppVersionFlags().find {
                it == "enableVirtualDevices"
            } != null
            if (isManifestEnabled) {
                for (device in RhaDeviceType.values()) { // enumerate the enum
                    if (device.prodId == "BG" || device.prodId == "BH") {
                        val virtualAddress =
                            BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:00:00:00:00:0${device.id}")
                        val virtualDevice =
                            RhaBluetoothDevice(virtualAddress, device.prodId, "mock", -1, isMock = true)
                        // Writes to ScanningManager.scanResults directly rather than to
                        // mScanResults; startScan passes in that same map.
                        ScanningManager.scanResults["Virtual ${device.trueName}"] =
                            virtualDevice
                        callback?.addDevice(
                            virtualAddress,
                            device.prodId,
                            "mock",
                            -1,
                            true
                        )
                    }
                }
            }
            Timber.d("Manifest: Virtual Devices ${isManifestEnabled.then("Enabled") ?: "Disabled"}")
        }

        /**
         * The view is told once per removed entry, so it may get several removeVirtualDevices
         * calls.
         */
        fun removeVirtualDevices() {
            for (device in RhaDeviceType.values()) {
                if (ScanningManager.scanResults.containsKey("Virtual ${device.trueName}")) {
                    ScanningManager.scanResults.remove("Virtual ${device.trueName}")
                    callback?.removeVirtualDevices()
                }
            }
        }
    }
}
