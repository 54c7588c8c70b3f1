/*
 * Looks up a saved device by the serial number in the launching intent, then either closes the
 * view when the database has no match or hands the first match to the view. The presenter also
 * acts as the scanning view for ScanningManager. Most scanning callbacks are empty, and the rest
 * forward to the view. Once the view accepts a scanned device, addDevice stops the scan. The
 * service callbacks below do nothing, and bindGattService reports success without binding.
 */
package com.taltetix.rhaconnect.activities.presenters

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Message
import com.taltetix.rhaconnect.activities.contracts.FindMyHeadphonesContract
import com.taltetix.rhaconnect.activities.contracts.ScanningContract
import com.taltetix.rhaconnect.blescanning.ScanningManager
import com.taltetix.rhaconnect.database.DeviceRepository
import com.taltetix.rhaconnect.database.entity.Device
import com.taltetix.rhaconnect.utils.orFalse
import com.rha_connect.qualcomm.qti.libraries.rhap.RHAP
import timber.log.Timber

/**
 * This is where we will handle most of the business logic for finding the headphones.
 * It also acts as the scanning view for the ScanningManager.
 */
class FindMyHeadphonesPresenter :
    ServicePresenter<FindMyHeadphonesContract.View>(),
    FindMyHeadphonesContract.Presenter,
    ScanningContract.View {

    companion object {
        val TAG: String = FindMyHeadphonesPresenter::class.java.simpleName
    }

    /**
     * Built on first access, which registers this presenter as the manager's callback; in this
     * class only addDevice reads it, after the view accepts a device.
     */
    private val scanningManager: ScanningContract.Presenter by lazy {
        ScanningManager.apply {
            setCallback(this@FindMyHeadphonesPresenter)
        }
    }

    /**
     * Get the device information stored in the database based on the serial number passed in the intent extras.
     */
    override fun getDevice(intent: Intent, application: Application) {
        // A missing extras bundle or a missing "device_serial_number" key leaves hash null.
        val hash = intent.extras?.getString(
            "device_serial_number",
            null
        )

        // With no serial number, no query runs, so the view is neither finished nor given a
        // device.
        if (hash != null) {
            DeviceRepository(application).getDeviceBySerialNumber(hash) { dbDevices ->
                onReadDatabase(dbDevices)
            }
        }
    }

    /**
     * Handle the entries read from the database. The view is finished when there are none,
     * otherwise the first entry is added to the view.
     *
     * @param devices contains the entries from the database.
     */
    private fun onReadDatabase(devices: List<Device>) {
        // An empty result closes the view and returns early, skipping the loop below.
        if (devices.isEmpty()) {
            Timber.d("onReadDatabase No devices to be found")
            view?.finish()
            return
        }

        // The loop body ends in return, so only the first entry (devices[0]) is logged and sent to
        // the view; later entries are ignored.
        for (device in devices) {
            Timber.d(
                String.format(
                    "onReadDatabase Device %s",
                    device.toString()
                )
            )

            view?.addDevice(device)
            return
        }

        Timber.d("No devices with location found")
    }

    //region ScanningContract
    override fun startBellHomescreenActivity(
        address: String,
        prodId: String,
        deviceName: String,
        isMock: Boolean
    ) {
    }

    override fun startKelvinHomescreenActivity(
        address: String,
        prodId: String,
        deviceName: String,
        isMock: Boolean
    ) {
    }

    override fun startMaxwellHomescreenActivity(
        address: String,
        prodId: String,
        deviceName: String,
        isMock: Boolean
    ) {
    }

    override fun setHowToConnectFragment() {
    }

    override fun showHowToConnectFragment() {
    }

    override fun updateDeviceInformation() {
    }

    /**
     * Starting the scan animation is shown as the view's progress indicator.
     */
    override fun startAnimation() {
        view?.showProgress()
    }

    override fun finishActivity() {
    }

    override fun restart() {
    }

    override fun getBluetoothAdapter(): BluetoothAdapter? {
        return view?.getBluetoothAdapter()
    }

    override fun hasPermissions(): Boolean {
        // orFalse turns a missing view into false, so permissions count as absent while no view is
        // attached.
        return view?.hasPermissions().orFalse()
    }

    override fun clearDevices() {
    }

    override fun removeVirtualDevices() {
    }

    override fun addDevice(
        device: BluetoothDevice,
        prodId: String,
        hashString: String,
        rssi: Int,
        isMock: Boolean
    ): Boolean {
        // A missing view counts as a rejected device, and scanning continues.
        val isSuccess = view?.addDevice(device, prodId, hashString, rssi, isMock).orFalse()

        if (isSuccess) {
            // The first device the view accepts ends the scan. This is also the first use of
            // scanningManager, so the callback is registered here.
            scanningManager.stopScan()
            return true
        }

        return false
    }

    override fun contains(macAddress: String): Boolean {
        // With no view attached, every address is reported as not yet present.
        return view?.contains(macAddress).orFalse()
    }

    override fun checkIfBluetoothIsEnabled() {
    }

    override fun updateUIBody(update: String) {
    }

    override fun pauseScanningAnim() {
        view?.pauseScanningAnim()
    }
    //endregion

    //region ServiceContractView
    override fun getServiceClassIntent(@RHAP.Transport transport: Int): Intent? {
        return view?.getServiceClassIntent(transport)
    }

    /**
     * Reports success without binding anything.
     */
    override fun bindGattService(intent: Intent): Boolean {
        return true
    }
    //endregion

    //region ServiceContract.Presenter
    override fun onBluetoothDisconnected() {}
    override fun onDisconnected() {}
    override fun onServiceDisconnected() {}
    override fun onDeviceFailedToConnect() {}
    override fun onDeviceConnected() {}
    override fun onReceiveRhapMessage(msg: Message) {}
    override fun onReceiveGattMessage(msg: Message) {}
    override fun onServiceConnected() {}
    override fun onRhapReady() {}
    override fun connectToCurrentlySavedMacAddress() {}
    //endregion
}
