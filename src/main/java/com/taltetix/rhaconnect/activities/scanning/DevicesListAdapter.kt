/*
 * Holds the scanned devices for the scanning screen and maps each entry to a DeviceViewHolder row
 * with a product image and a display name. Scan results enter through add, which checks the new
 * device against the list and then appends it, replaces an entry in place or ignores it. Row
 * clicks come back from the holders through onClickItem and go to IDevicesListAdapterListener with
 * the device, product id and mock flag. findAndSelectProduct triggers the same path after a 3
 * second delay for a device it matches by address. removeVirtualDevices and resetAdapter shrink
 * the list and refresh the whole view.
 */
package com.taltetix.rhaconnect.activities.scanning

import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.blescanning.ScanningManager
import com.taltetix.rhaconnect.devices.RhaDeviceType
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.getResId
import timber.log.Timber

class DevicesListAdapter(private val mListener: IDevicesListAdapterListener) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    DeviceViewHolder.IDeviceViewHolder {

    /**
     * add locks on this list while it changes it.
     */
    private val mDevices: MutableList<ScanningManager.RhaBluetoothDevice> = ArrayList()

    private var handler: Handler = android.os.Handler()
    /**
     * Stays true while a delayed selection from findAndSelectProduct is pending, so repeated
     * matches queue no more than one.
     */
    private var hasHandlerStarted: Boolean = false

    interface IDevicesListAdapterListener {
        fun onItemSelected(bluetoothDevice: BluetoothDevice, prodId: String, isMock: Boolean = false)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val rowView = LayoutInflater.from(parent.context).inflate(R.layout.item_scanning_cell, parent, false)

        return DeviceViewHolder(rowView, this)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val device = mDevices[position].bluetoothDevice
        val rssi = mDevices[position].rssi

        val productId = mDevices[position].prodId
        // A prodId that matches none of the three known types gives "Unknown", so the image looked
        // up is unknown_product_image.
        val prodName = when {
            productId == RhaDeviceType.DEVICE_BELL.prodId -> RhaDeviceType.DEVICE_BELL.trueName
            productId == RhaDeviceType.DEVICE_KELVIN.prodId -> RhaDeviceType.DEVICE_KELVIN.trueName
            productId == RhaDeviceType.DEVICE_MAXWELL.prodId -> RhaDeviceType.DEVICE_MAXWELL.trueName
            else -> "Unknown"
        }

        val rhaDeviceProduct = "${prodName.lowercase()}_product_image"
        // A null or blank Bluetooth name becomes "Unknown" unless the entry is a mock device.
        val deviceName = getDeviceName(device.name ?: "", position)

        if (holder is DeviceViewHolder) {
            val resId = getResId(holder.itemView.context, rhaDeviceProduct, "drawable")
            holder.bind(deviceName, resId)
        }
    }

    override fun getItemCount(): Int {
        return mDevices.size
    }

    override fun onClickItem(position: Int) {
        // Stale positions, such as -1 from a row being removed or an index from a delayed
        // selection after the list shrank, are only logged and select nothing.
        if (position in 0..mDevices.lastIndex) {
            val device = mDevices[position].bluetoothDevice
            val productId = mDevices[position].prodId
            val isMock = mDevices[position].isMock
            mListener.onItemSelected(device, productId, isMock)
        } else {
            Tracking.logException(TAG,
                String.format("onClickItem index out of range size %d, index %d", mDevices.size, position)
            )
        }
    }

    fun add(device: BluetoothDevice, prodId: String, hashString: String, rssi: Int, isMock: Boolean) {
        synchronized(mDevices) {
            val scannedDev = ScanningManager.RhaBluetoothDevice(device, prodId, hashString, rssi, isMock)
            val index = contains(scannedDev)
            // contains returns -2 for an entry equal to this one, -1 when nothing matches, or the
            // index of an entry with the same product id and Bluetooth name.
            if (index == -2) {
                Timber.d("ScanningDevice add device is identical not added")
            } else if (index == -1) {
                mDevices.add(scannedDev)
                notifyItemRangeChanged(0, mDevices.size)
                Timber.d("ScanningDevice add device is unique added device")
            } else {
                Timber.d("ScanningDevice add device is same apart from mac address")
                // Replacing at the same index keeps the row where it is, so a device seen again
                // with a different address updates in place.
                mDevices.removeAt(index)
                mDevices.add(index, scannedDev)
                notifyItemChanged(index)
            }
        }
    }

    private fun getDeviceName(deviceName: String, position: Int): String {
        var name = deviceName
        if (name.isBlank()) {
            name = "Unknown"
        }

        // Mock entries are labelled from the product manifest: the type is found by prodId, and
        // its prodName is matched to a manifest productName. This gives "Virtual " plus that
        // displayName, or "Virtual Unknown" when the manifest has no match.
        if (mDevices[position].isMock) {
            val mockDeviceType = RhaDeviceType.values().find { it.prodId == mDevices[position].prodId }
            mockDeviceType?.let {
                val prodName = DownloadHelper.productManifest.productList.find { item ->
                    it.prodName == item.productName
                }?.displayName ?: "Unknown"
                name = "Virtual $prodName"
            }
        }

        return name
    }

    fun removeVirtualDevices() {
        RhaDeviceType.values().forEach { rhaDeviceType ->
            val item = mDevices.find {
                it.bluetoothDevice.address == "00:00:00:00:00:0${rhaDeviceType.id}"
            }
            item?.let {
                mDevices.remove(it)
            }
        }
        this.notifyDataSetChanged()
    }

    private fun contains(currentDevice: ScanningManager.RhaBluetoothDevice): Int {
        var index = -1
        // This check relies on RhaBluetoothDevice's equals, so an identical rescan returns -2
        // before the product-and-name loop runs.
        if (mDevices.contains(currentDevice)) {
            return -2
        }

        for (i in 0 until mDevices.size) {
            val iterDevice = mDevices[i]
            if (currentDevice.prodId == iterDevice.prodId &&
                currentDevice.bluetoothDevice.name == iterDevice.bluetoothDevice.name) {
                return i
            }
        }

        return index
    }

    fun contains(macAddress: String): Boolean {
        // Matches only on the exact address string.
        val itemIndex = mDevices.indexOfFirst { it.bluetoothDevice.address == macAddress }
        return itemIndex != -1
    }

    fun findAndSelectProduct(macAddress: String) {
        mDevices.forEachIndexed { ind, dev ->
            if (ScanningManager.findDevice(dev.bluetoothDevice, macAddress, dev.prodId, dev.hashString)) {
                // So this delay doesn't go off multiple times
                if (hasHandlerStarted) {
                    return
                }

                hasHandlerStarted = true // Start timer here

                handler.postDelayed({
                    hasHandlerStarted = false // reset timer

                    // Uses the index captured when the match was found, 3 seconds earlier;
                    // onClickItem's range check covers a list that has shrunk since then.
                    onClickItem(ind)
                }, 3000)
            }
        }
    }

    fun resetAdapter() {
        mDevices.clear()
        notifyDataSetChanged()
    }

    companion object {
        private val TAG: String = DevicesListAdapter::class.java.simpleName
    }
}
