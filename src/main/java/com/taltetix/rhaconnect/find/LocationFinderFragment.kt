/*
 * Shows the devices that have a stored location as a list of rows the user can tap to open a map
 * screen, plus a switch that turns location listening on or off. When the activity is created, the
 * fragment reads every device from the repository, keeps those Utils.hasLocation accepts, and
 * builds one inflated row per device. updateDeviceList repeats that read when a location is added
 * or a row is forgotten. The repository's static update listener points at this fragment only
 * between onResume and onPause. Each switch change is saved to SharedPref and posted on EventBus.
 */
package com.taltetix.rhaconnect.find

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.KelvinFindMyHeadphoneMapActivity
import com.taltetix.rhaconnect.database.DeviceRepository
import com.taltetix.rhaconnect.database.entity.Device
import com.taltetix.rhaconnect.devices.RhaDeviceType
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.taltetix.rhaconnect.utils.appContext
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.getProductName
import com.taltetix.rhaconnect.utils.hide
import com.taltetix.rhaconnect.utils.isNullOrEmpty
import com.taltetix.rhaconnect.utils.show

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class LocationFinderFragment : Fragment(), DeviceRepository.DeviceRepositoryListener {

    /**
     * Devices currently backing the rows and the click lookup. Each database read replaces this
     * list instead of only clearing it.
     */
    private var devices: MutableList<Device> = mutableListOf()
    /**
     * Host activity, or null when the host is not a FindMyHeadphonesOnboardingActivity. Every call
     * made through it is then skipped.
     */
    private var activityCallback: FindMyHeadphonesOnboardingActivity? = null
    private lateinit var deviceRepository: DeviceRepository

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            activityCallback = activity as FindMyHeadphonesOnboardingActivity
        } catch (ex: ClassCastException) {
            // A failed cast leaves the callback null, logs the exception, reports a hard error and
            // removes this fragment.
            Tracking.logException(message = ex.localizedMessage ?: "", throwable = ex)
            RhaError.handleError("UX.Failed to display location access screen", RhaError.ErrorType.HARD, 0)
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_location_finder_activation, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activityCallback?.setCurrentFragment(FindMyHeadphonesOnboardingActivity.CurrentFragment.FINDER_ACTIVATION)

        // The repository is lateinit and created only here, so the delete and reload paths need
        // onActivityCreated to have run first.
        deviceRepository = DeviceRepository(appContext() as Application)
        deviceRepository.getAllDevices { result ->
            onReadDatabase(result)
            // Append virtual test devices when enabled in the preferences
            if(SharedPref.instance().getVirtualDevices()) {
                // Virtual devices are appended after the hasLocation filter, so they show
                // regardless of it. They are added only on this first read; reloads through
                // updateDeviceList leave them out.
                devices.addAll(getMockDevices())
                updateUi()
            }
        }

        // Restores the switch from the saved preference. updateSwitchUI is then called once by
        // hand, because the listener is attached afterwards, so the preference is rewritten and
        // the event posted with no user change.
        requireView().findViewById<SwitchCompat>(R.id.location_finder_switch).isChecked = SharedPref.instance().getLocationListening(true)
        updateSwitchUI()
        requireView().findViewById<SwitchCompat>(R.id.location_finder_switch)?.apply {
            setOnCheckedChangeListener { _, _ ->
                updateSwitchUI()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        activity?.let {
            firebaseAnalytics()?.setCurrentScreen(it, Tracking.getScreenName("FIND_MY_HEADPHONES_LIST"), Tracking.getScreenName("FIND_MY_HEADPHONES_LIST"))
        }
        // Makes onLocationAdded reload the list. The listener is cleared in onPause, so a paused
        // fragment gets no reloads.
        DeviceRepository.updateListener = this
    }

    override fun onPause() {
        super.onPause()
        DeviceRepository.updateListener = null
    }

    override fun onLocationAdded() {
        updateDeviceList()
    }

    private fun onReadDatabase(devices: List<Device>) {
        this.devices.clear()
        // Keeps only devices Utils.hasLocation accepts: three stored devices with one lacking a
        // location give two rows.
        this.devices = devices.filter { Utils.hasLocation(it) }.toMutableList()
        updateUi()
    }

    private fun updateUi() {
        if (devices.isNullOrEmpty()) {
            requireView().findViewById<View>(R.id.location_finder_device_list).hide()
            requireView().findViewById<View>(R.id.location_finder_no_devices_layout).show()
        } else {
            requireView().findViewById<View>(R.id.location_finder_device_list).show()
            requireView().findViewById<View>(R.id.location_finder_no_devices_layout).hide()
        }
        // Existing rows are removed before re-adding, so repeated calls do not duplicate rows.
        requireView().findViewById<LinearLayout>(R.id.layoutFindDevices).removeAllViews()
        for (device in devices) {
            Timber.d(String.format("onReadDatabase Device %s", device.toString()))
            addDevice(device)
        }
    }

    private fun addDevice(device: Device) {
        // The row is inflated without a parent and added to layoutFindDevices at the end of this
        // block.
        layoutInflater.inflate(R.layout.location_finder_item_view, null).let {
            it.findViewById<TextView>(R.id.location_finder_product_name).text = getProductName(device.deviceProdId)
            it.findViewById<TextView>(R.id.location_finder_serial_number).text = device.serialNumber

            it.findViewById<ImageView>(R.id.location_finder_product_image)
                .setImageResource(getProductImage(device.deviceProdId))

            // Only the serial number is captured; the device is looked up again in the current
            // list when tapped.
            it.setOnClickListener {
                onDeviceClick(device.serialNumber)
            }

            it.findViewById<ImageView>(R.id.location_finder_cross).setOnClickListener {
                // Deletion runs only if the host's prompt invokes this block. The list is then
                // reread without the virtual devices.
                activityCallback?.showForgetLocationPrompt {
                    deviceRepository.delete(device, null)
                    updateDeviceList()
                }
            }

            requireView().findViewById<LinearLayout>(R.id.layoutFindDevices)?.addView(it)
        }
    }

    private fun getProductImage(deviceProdId: String): Int {
        // Bell and Kelvin have their own images; any other product id gets the placeholder.
        return when (deviceProdId) {
            RhaDeviceType.DEVICE_BELL.prodId -> R.drawable.bell_resume
            RhaDeviceType.DEVICE_KELVIN.prodId -> R.drawable.kelvin_resume
            else -> R.drawable.ic_product_placeholder
        }
    }

    private fun getMockDevices() : List<Device>{
        val deviceList = mutableListOf<Device>()
        // Builds one virtual Bell device with a fixed serial and fixed values, named "Virtual "
        // plus its trueName.
        RhaDeviceType.DEVICE_BELL.let { rhaDeviceType ->
            deviceList.add(Device(
                "12345",
                "Virtual " + rhaDeviceType.trueName, (rhaDeviceType.prodId), 1587653537154L, 55.865302222222226, -4.29101, 1587654537154L, 55.96530222222223, -4.39101))
        }
        return deviceList
    }

    fun updateDeviceList() {
        // Rows and list are emptied before the reread, so no stale row stays clickable;
        // onReadDatabase then refills and redraws.
        requireView().findViewById<LinearLayout>(R.id.layoutFindDevices).removeAllViews()
        devices = mutableListOf()
        deviceRepository.getAllDevices(::onReadDatabase)
    }

    private fun onDeviceClick(serialNumber: String) {
        // Linear search by serial number, so with duplicate serials the first match wins. No match
        // logs an exception and opens nothing.
        for (device in devices) {
            if (device.serialNumber.equals(serialNumber)) {
                val where = device.deviceProdId
                Tracking.trackUserSelection("FIND_MY_LOCATION_SELECTED", "FIND_MY_LOCATION_SELECTED")
                val intent = Intent(context, getMapActivity(device.deviceProdId))
                // The map activity receives the whole device under the key "device parcel".
                intent.putExtra("device parcel", device)
                activityCallback?.startActivityEnterFromRight(intent)
                return
            }
        }
        Tracking.logException(message = "Failed to find device to pass to FindMyHeadphonesActivity")
    }

    private fun getMapActivity(productId : String): Class<*>? {
        // Only the Kelvin product id selects the Kelvin map; every other id uses the generic map
        // activity.
        return if(productId == RhaDeviceType.DEVICE_KELVIN.prodId) KelvinFindMyHeadphoneMapActivity::class.java else FindMyHeadphonesMapActivity::class.java
    }

    private fun updateSwitchUI(){
        // Saves and broadcasts the switch's current state, then shows the on or off subtext. Runs
        // on every check change and once at setup.
        SharedPref.instance().setLocationListening(requireView().findViewById<SwitchCompat>(R.id.location_finder_switch).isChecked)
        EventBus.getDefault().post(LocationListenerActivationEvent(requireView().findViewById<SwitchCompat>(R.id.location_finder_switch).isChecked))
        if(requireView().findViewById<SwitchCompat>(R.id.location_finder_switch).isChecked) requireView().findViewById<TextView>(R.id.location_finder_subtext).text = getString(
            R.string.location_finder_switch_on)
        else requireView().findViewById<TextView>(R.id.location_finder_subtext).text = getString(
            R.string.location_finder_switch_off)
    }
}
