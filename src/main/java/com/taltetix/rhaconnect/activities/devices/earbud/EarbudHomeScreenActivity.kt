/*
 * Connects an earbud home screen to the device's database record, its bud connection state, the
 * phone's location, and the equaliser and ANC command handlers. A serial-number update triggers an
 * asynchronous repository lookup; onReadDatabase keeps one matching record and makes it
 * currentDevice. Bud position reports (a two-byte packet or DeviceData), location changes and
 * Bluetooth disconnects all go through getDevice and a set of private helpers. Those helpers post
 * a ConnectionStatusEvent, update the shared DeviceData left/right flags, and when location
 * tracking is on, store per-bud coordinates and timestamps through DeviceRepository. Most
 * equaliser and ANC interface calls forward to equalizerGaiaHandler or ancRhapHandler, and report
 * a hard RhaError when that handler is null.
 */
package com.taltetix.rhaconnect.activities.devices.earbud

import android.annotation.SuppressLint
import android.location.Location
import android.media.AudioManager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.taltetix.rhaconnect.BuildConfig
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.bell.BellHomeScreenActivity
import com.taltetix.rhaconnect.activities.devices.common.CommonHomeScreenActivity
import com.taltetix.rhaconnect.database.DeviceRepository
import com.taltetix.rhaconnect.database.entity.Device
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.devices.RhaDeviceType
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.find.ConnectionStatusEvent
import com.taltetix.rhaconnect.rhap.handlers.ANCRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.EqualizerRhapHandler
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.debugToast
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.orZero
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * Abstract base for earbud home screens; it adds bud-position recording and the EQ and ANC GAIA
 * interfaces on top of CommonHomeScreenActivity, and concrete subclasses must supply the four
 * fragments.
 */
@Suppress("UNUSED_PARAMETER", "DEPRECATION")
abstract class EarbudHomeScreenActivity : CommonHomeScreenActivity(),
    EqualizerRhapHandler.EqualizerGaiaInterface,
    ANCRhapHandler.ANCGaiaInterface {
    /**
     * This class reads the four fragment fields but never assigns them, so a null field makes the
     * matching nav button do nothing in selectFragment.
     */
    protected var homeScreenFragment: Fragment? = null
    protected var ancFragment: Fragment? = null
    protected var eqFragment: Fragment? = null
    protected var settingsFragment: Fragment? = null
    /**
     * Cached database record for the connected device; it is set from the DB lookup or built
     * lazily by getDevice, and then mutated in place before each insert.
     */
    private var currentDevice: Device? = null
    /**
     * Repository handle, recreated with the application context before most writes;
     * debugProcessLostEarbudPositiion uses whatever instance was last stored here.
     */
    private var deviceRepository: DeviceRepository? = null

    /**
     * Runs the base update first so the inherited serialNumber is current; then, only when a
     * device name is known, it starts an asynchronous DB lookup whose callback is onReadDatabase.
     */
    override fun updateSerialNumber(serialNumber: String) {
        Timber.d(
            String.format(
                "updateSerialNumber (onReadDatabase) current serial number %s",
                serialNumber
            )
        )
        super.updateSerialNumber(serialNumber)

        // With no device name there is no lookup, so currentDevice stays as it was until getDevice
        // creates one.
        if (rhaDeviceName != null) {
            // Check if Device is in DB
            deviceRepository = DeviceRepository(this.application)
            deviceRepository?.getDeviceBySerialNumber(serialNumber) { devices ->
                onReadDatabase(devices)
            }
        }
    }

    /**
     * DB lookup callback; it resolves the list of records for the serial number to at most one
     * currentDevice, deleting duplicates and syncing the stored name.
     */
    fun onReadDatabase(devices: List<Device>) {
        Timber.d(String.format("onReadDatabase current serial number %s", serialNumber))
        // Cleared first so an empty result leaves no stale device; getDevice will then create a
        // fresh record on the next position update.
        currentDevice = null
        deviceRepository = DeviceRepository(application)
        // Zero records is a new device, one is reused as is, and more than one is reduced to the
        // last entry.
        when (devices.size) {
            0 -> Timber.d("onReadDatabase New device connection name $rhaDeviceName, serial number $serialNumber")
            1 -> {
                //Device is in DB, set it as currentDevice
                Timber.d("onReadDatabase Device found name $rhaDeviceName, serial number $serialNumber")
                currentDevice = devices[0]
            }

            else -> {
                //Keep the last entry and remove all others

                Timber.d("onReadDatabase Device found name $rhaDeviceName, serial number $serialNumber")
                // Example: with three records [A, B, C], C becomes currentDevice and A and B are
                // deleted one by one.
                currentDevice = devices.last()
                for (device in devices) {
                    if (device != currentDevice) {
                        Timber.d("onReadDatabase Deleting multiple device name $rhaDeviceName, serial number $serialNumber from DB")
                        deviceRepository?.delete(device, null)
                    }
                }
            }
        }

        //Update name if device is found, but device name is wrong
        if (currentDevice != null) {
            val currentDeviceName: String? = currentDevice?.deviceName
            // A null rhaDeviceName never overwrites the stored name; otherwise a differing name is
            // written back with insert.
            if (rhaDeviceName != null && rhaDeviceName != currentDeviceName) {
                Timber.d("onReadDatabase device name has changed from $currentDeviceName to $rhaDeviceName, serial number $serialNumber from DB")
                currentDevice?.deviceName = rhaDeviceName.orEmpty()
                deviceRepository = DeviceRepository(application)
                currentDevice?.let { deviceRepository?.insert(it) }
            }
        }
    }

    /**
     * Switches the bottom-nav screen. Home is always allowed, while ANC, EQ and settings need a
     * connected device; otherwise they only show a debug toast and nothing changes.
     */
    override fun selectFragment(
        viewId: Int
    ) {
        //A fragment transition is still running, ignore the selection
        if (isHomescreenFragmentAnimating) return

        //If the back stack is not empty as the user switches between screens,
        // clear it as he goes.
        val fm: FragmentManager = supportFragmentManager
        // Pops once per existing back-stack entry so that a screen switch starts from a clean
        // stack; the post-decrement stops the loop after exactly that many pops.
        var backstackCount = fm.getBackStackEntryCount()
        while (backstackCount-- > 0) {
            fm.popBackStack()
        }
        var fragment: Fragment? = null
        // An unknown viewId leaves fragment null, so the method ends without touching
        // selectedFragment.
        when (viewId) {
            R.id.nav_button_home -> fragment = homeScreenFragment
            R.id.nav_button_anc -> fragment = if (presenter.isDeviceConnected) {
                ancFragment
            } else {
                debugToast("Device not connected")
                null
            }

            R.id.nav_button_env -> fragment = if (presenter.isDeviceConnected) {
                eqFragment
            } else {
                debugToast("Device not connected")
                null
            }

            R.id.nav_button_settings -> fragment = if (presenter.isDeviceConnected) {
                settingsFragment
            } else {
                debugToast("Device not connected")
                null
            }
        }
        // Re-selecting the fragment already shown skips displayFragment and the animating flag,
        // but selectedFragment is still reassigned to the same value.
        if (fragment != null) {
            var fragmentToDisplay: Fragment? = fragment
            // Checking if we are currently on the selected fragment
            if (fragment == selectedFragment) {
                // Selected fragment is already on screen
                fragmentToDisplay = null
            }
            if (fragmentToDisplay != null) {
                // Set before the transition starts, so the guard at the top ignores further taps
                // until the flag is cleared again.
                isHomescreenFragmentAnimating = true
                displayFragment(fragmentToDisplay)
            }
            selectedFragment = fragment
        }
    }

    /**
     * Once GATT is ready, asks the device for battery levels and master/slave status, then
     * subscribes to battery notifications through the service, if one is bound.
     */
    override fun onGattReady() {
        super.onGattReady()
        requestBatteryLevels()
        requestMasterSlaveStatus()

        presenter.service?.requestBatteryNotifications()
    }

    /**
     * A status of 1 means auto-pause is on, and any other value means off.
     */
    override fun onAutoPauseStatus(status: Int) {
        DeviceData.isAutoPauseEnabled = status == 1
    }

    /**
     * The raw timer value is stored in the shared DeviceData without any range check.
     */
    override fun onAutoTimerStatus(status: Int) {
        DeviceData.currentAutoTimerSetting = status
    }

    /**
     * Exposes the inherited audio manager to the EQ and ANC handlers through their interface
     * property.
     */
    override val audioManager: AudioManager? get() = theAudioManager

    /**
     * Both EQ listener methods are silently ignored when equalizerGaiaHandler is null, unlike the
     * ANC overloads, which report an error.
     */
    override fun addListener(listener: EqualizerRhapHandler.RhaEQRhapManagerListener) {
        equalizerGaiaHandler?.addListener(listener)
    }

    override fun removeListener(listener: EqualizerRhapHandler.RhaEQRhapManagerListener) {
        equalizerGaiaHandler?.removeListener(listener)
    }

    override fun setPreset(
        command: Int,
        isOverwritable: Boolean
    ) {
        equalizerGaiaHandler?.setPreset(command, isOverwritable)
    }

    override fun getPreset() {
        equalizerGaiaHandler?.getPreset()
    }

    /**
     * Sends nothing unless both the main GAIA handler and the presenter's service exist; each
     * missing piece is only logged.
     */
    override fun requestBatteryLevels() {
        if (getMainGaiaHandler() == null) {
            Timber.d("requestBatteryLevels() mainGaiaHandler is null")
            return
        }
        if (presenter.service == null) {
            Timber.d("requestBatteryLevels() mService is null")
            return
        }
        Timber.d("requestBatteryLevels() requesting battery levels")
        getMainGaiaHandler()?.getBatteryLevels()
    }

    /**
     * Same guards as requestBatteryLevels; the reply later arrives through updateBudPosition.
     */
    override fun requestMasterSlaveStatus() {
        if (getMainGaiaHandler() == null) {
            Timber.d("requestMasterSlaveStatus() mainGaiaHandler is null")
            return
        }
        if (presenter.service == null) {
            Timber.d("requestMasterSlaveStatus() mService is null")
            return
        }
        Timber.d("requestMasterSlaveStatus() requesting master slave status")
        getMainGaiaHandler()?.getMasterSlaveStatus()
    }

    /**
     * Battery readings for the left and right bud are passed straight to the inherited display
     * update.
     */
    override fun onBatteryLevels(left: Int, right: Int) {
        updateBatteryLevels(left, right)
    }

    /**
     * Decides which recorder to run from DeviceData. A connected slave bud counts as both
     * connected and takes precedence over the left or right master flags; if no flag is set,
     * nothing is recorded.
     */
    override fun updateBudPosition(deviceData: DeviceData) {
        Timber.d("Location: updateBudPosition(DeviceData)")
        val currentDevice = getDevice()
        if (currentDevice != null) {
            this.currentDevice = currentDevice
            deviceRepository = DeviceRepository(application)
            // Both DeviceData flags are set here as well as in bothConnected, because
            // bothConnected only sets them when location tracking is on.
            if (deviceData.isSlaveBudConnected) {
                DeviceData.leftConnected = true
                DeviceData.rightConnected = true
                bothConnected(currentDevice)
            } else if (deviceData.isLeftBudMaster) {
                onlyLeftConnected(currentDevice)
            } else if (deviceData.isRightBudMaster) {
                onlyRightConnected(currentDevice)
            }
        }
    }

    //data[0] will be 0x00 (left master) or 0x01 (right master)
    //data[1] will be 0x00 (false) or 0x01 (true), true when both buds are connected
    override fun updateBudPosition(data: ByteArray) {
        Timber.d("Location: updateBudPosition(ByteArray)")
        // Asks an attached EarbudHomeScreenFragment to refresh its bud status before the new
        // packet is processed; a detached fragment is skipped.
        if (homeScreenFragment?.isAdded.orFalse()) {
            (homeScreenFragment as? EarbudHomeScreenFragment)?.updateHomescreenBudStatus(false)
        }
        val currentDevice = getDevice()
        if (currentDevice != null) {
            this.currentDevice = currentDevice
            // Only two-byte packets are processed; any other length is logged and ignored, though
            // currentDevice has already been cached by then.
            if (2 == data.size) {
                deviceRepository = DeviceRepository(application)
                // Example: [0x01, 0x01] marks both buds connected and posts event 3, without
                // recording a location. [0x00, 0x00] goes to onlyLeftConnected, and [0x01, 0x00]
                // to onlyRightConnected.
                if ((data[1].toInt() == 1)) {
                    DeviceData.leftConnected = true
                    DeviceData.rightConnected = true
                    Timber.d("Posting ConnectionStatusEvent BOTH_CONNECTED")
                    EventBus.getDefault().post(ConnectionStatusEvent(3))
                } else {
                    // A master byte other than 0 or 1 does nothing.
                    when (data[0].toInt()) {
                        0 -> onlyLeftConnected(this.currentDevice!!)
                        1 -> onlyRightConnected(this.currentDevice!!)
                    }
                }
            } else {
                Timber.d("updateBudPosition data is incorrect length")
            }
        }
    }

    /**
     * Returns the cached device, or builds one in memory from the current serial number with all
     * positions and dates set to zero. The new record is not saved here; callers persist it
     * through insert after filling positions.
     */
    private fun getDevice(): Device? {
        if (currentDevice == null) {
            // Without a serial number, no record can be keyed, so a soft error is reported and
            // callers receive null.
            if (serialNumber == null) {
                Tracking.logException(
                    BellHomeScreenActivity.TAG,
                    "Device serial number is null, device not inserted into DB",
                    null
                )
                RhaError.handleError("DB.Serial number is null. No device created", RhaError.ErrorType.SOFT, 0)

                return null
            }
            //we might be able to save the device now
            Timber.d(
                "getDevice currentDevice is null, creating new currentDevice with serial number $serialNumber"
            )
            // The product id is looked up from DeviceData's product name, with an empty string
            // used when no device type is known.
            currentDevice = Device(
                serialNumber = serialNumber!!,
                deviceName = deviceName,
                deviceProdId = RhaDeviceType.identifyFromProductName(DeviceData.deviceType?.prodName.orEmpty()).prodId,
                leftDate = 0, leftLat = 0.0, leftLon = 0.0,
                rightDate = 0, rightLat = 0.0, rightLon = 0.0
            )
        }

        return currentDevice
    }

    /**
     * Called when only the left bud is connected. It posts event 1, then, if a location is
     * available and location listening is enabled, saves the current location as the right bud's
     * position and clears the left bud's fields.
     */
    @SuppressLint("TimberArgCount")
    private fun onlyLeftConnected(device: Device) {
        Timber.d("Location: onlyLeftConnected Posting ConnectionStatusEvent LEFT_CONNECTED")
        EventBus.getDefault().post(ConnectionStatusEvent(1))

        // Both conditions must hold; the listening preference defaults to false when unset, so the
        // device record is not written unless tracking was enabled.
        if (currentLocation != null && SharedPref.instance()
                .getLocationListening(false)
        ) {
            DeviceData.leftConnected = true
            DeviceData.rightConnected = false
            // The right side receives the coordinates and a millisecond timestamp, while the left
            // side is reset to zero, which marks it as having no stored position.
            device.rightLat = currentLocation?.latitude!!
            device.rightLon = currentLocation?.longitude!!
            device.rightDate = System.currentTimeMillis()
            device.leftDate = 0
            device.leftLat = 0.0
            device.leftLon = 0.0
            val earbudPosition = String.format(
                "Saving earbud position Lat %3.8f, Lon %3.8f ",
                device.rightLat,
                device.rightLon
            )
            debugToast("Recorded right bud at $earbudPosition")
            val info = "Recorded right bud at " + String.format(
                "Saving earbud position Lat %3.8f, Lon %3.8f ",
                device.rightLat,
                device.rightLon
            )
            Timber.d("Location: %s", info)
            // A fresh repository instance performs the write, whatever is stored in the
            // deviceRepository field.
            DeviceRepository(this.application).insert(device)
        } else {
            debugToast("Either No location information or not tracking location. Cannot record location of bud")
            Timber.d("Location: Either No location information or not tracking location. Cannot record location of right bud")
        }
    }

    /**
     * Mirror of onlyLeftConnected: it posts event 2 and, when tracking is allowed, stores the
     * current location on the left bud and zeroes the right bud.
     */
    @SuppressLint("TimberArgCount")
    private fun onlyRightConnected(device: Device) {
        Timber.d("Location: onlyRightConnected Posting ConnectionStatusEvent RIGHT_CONNECTED")
        EventBus.getDefault().post(ConnectionStatusEvent(2))

        if (currentLocation != null && SharedPref.instance()
                .getLocationListening(false)
        ) {
            DeviceData.leftConnected = false
            DeviceData.rightConnected = true
            device.leftLat = currentLocation?.latitude!!
            device.leftLon = currentLocation?.longitude!!
            device.leftDate = System.currentTimeMillis()
            device.rightDate = 0
            device.rightLat = 0.0
            device.rightLon = 0.0
            val earbudPosition = String.format(
                "Saving earbud position Lat %3.8f, Lon %3.8f ",
                device.leftLat,
                device.leftLon
            )
            debugToast("Recorded left bud at $earbudPosition")
            val info = "Recorded left bud at " + String.format(
                "Saving earbud position Lat %3.8f, Lon %3.8f ",
                device.leftLat,
                device.leftLon
            )
            Timber.d("Location: %s", info)
            DeviceRepository(this.application).insert(device)
        } else {
            debugToast("Either No location information or not tracking location. Cannot record location of bud")
            Timber.d("Location: Either No location information or not tracking location. Cannot record location of left bud")
        }
    }

    /**
     * Posts event 3's counterpart, event 0. When tracking is allowed, it stamps the current
     * location on each bud that DeviceData still marks as connected and zeroes each bud that is
     * not.
     */
    @SuppressLint("TimberArgCount")
    private fun bothDisconnected(device: Device) {
        Timber.d("Location: bothDisconnected Posting ConnectionStatusEvent BOTH_DISCONNECTED")
        EventBus.getDefault().post(ConnectionStatusEvent(0))
        if (currentLocation != null && SharedPref.instance()
                .getLocationListening(false)
        ) {
            // Relies on the flags from the last position update. Example: if only the right flag
            // was true, the right bud gets the current coordinates and timestamp, and the left bud
            // is zeroed.
            if (DeviceData.leftConnected) {
                device.leftLat = currentLocation!!.latitude
                device.leftLon = currentLocation!!.longitude
                device.leftDate = System.currentTimeMillis()
            } else {
                device.leftLat = 0.0
                device.leftLon = 0.0
                device.leftDate = 0
            }
            if (DeviceData.rightConnected) {
                device.rightDate = System.currentTimeMillis()
                device.rightLat = currentLocation!!.latitude
                device.rightLon = currentLocation!!.longitude
            } else {
                device.rightDate = 0
                device.rightLat = 0.0
                device.rightLon = 0.0
            }
            // Flags are cleared only after they have been read for the position choice, and only
            // in the tracking branch.
            DeviceData.leftConnected = false
            DeviceData.rightConnected = false
            val earbudPosition = String.format(
                "Saving earbud position Lat %3.8f, Lon %3.8f ",
                device.leftLat,
                device.leftLon
            )
            debugToast("Recorded left bud at $earbudPosition")
            val info = "Recorded right bud at " + String.format(
                "Saving earbud position Lat %3.8f, Lon %3.8f ",
                device.rightLat,
                device.rightLon
            )
            Timber.d("Location: %s", info)
            DeviceRepository(this.application).insert(device)
        } else {
            debugToast("Either No location information or not tracking location. Cannot record location of bud")
            Timber.d("Location: Either No location information or not tracking location. Cannot record location of left bud")
        }
    }

    /**
     * Stores the same current location and timestamp on both buds and sets both flags, but only
     * when tracking is allowed; no ConnectionStatusEvent is posted here.
     */
    @SuppressLint("TimberArgCount")
    private fun bothConnected(device: Device) {
        Timber.d("Location: bothConnected")
        if (currentLocation != null && SharedPref.instance()
                .getLocationListening(false)
        ) {
            device.leftLat = currentLocation?.latitude!!
            device.leftLon = currentLocation?.longitude!!
            device.leftDate = System.currentTimeMillis()
            device.rightDate = System.currentTimeMillis()
            device.rightLat = currentLocation?.latitude!!
            device.rightLon = currentLocation?.longitude!!
            DeviceData.leftConnected = true
            DeviceData.rightConnected = true
            val earbudPosition = String.format(
                "Saving earbud position Lat %3.8f, Lon %3.8f ",
                device.leftLat,
                device.leftLon
            )
            debugToast("Recorded both buds at $earbudPosition")
            val info = "Recorded both buds at " + String.format(
                "Saving earbud position Lat %3.8f, Lon %3.8f ",
                device.rightLat,
                device.rightLon
            )
            Timber.d("Location: %s", info)
            DeviceRepository(this.application).insert(device)
        } else {
            debugToast("Either No location information or not tracking location. Cannot record location of bud")
            Timber.d("Location: Either No location information or not tracking location. Cannot record location of left bud")
        }
    }

    /**
     * A Bluetooth drop is treated as both buds disconnecting; without a device record, nothing is
     * stored.
     */
    override fun onBluetoothDisconnected() {
        val currentDevice = getDevice()
        if (currentDevice != null) {
            bothDisconnected(currentDevice)
        } else {
            Timber.e("Could not store location as device is null")
        }
    }

    /**
     * The base class handles the new location first; updateBudPosition then re-records positions
     * from the current DeviceData flags.
     */
    override fun onLocationChanged(location: Location) {
        super.onLocationChanged(location)
        updateBudPosition(DeviceData)
    }

    /**
     * Forwards the packet to the EQ handler and returns its result, or reports a hard error and
     * returns -1 when there is no handler.
     */
    override fun onReceiveGAIAPacket(data: ByteArray): Int {
        if (equalizerGaiaHandler != null) {
            return equalizerGaiaHandler?.onReceiveRHAPPacket(data)!!
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "onReceiveGAIAPacket equalizerGaiaHandler is null"
            )
            RhaError.handleError("App.No handler for EQ screen", RhaError.ErrorType.HARD, 0)
            return -1
        }
    }

    override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
        if (equalizerGaiaHandler != null) {
            return equalizerGaiaHandler?.onRemoveRHAPPacket(data)!!
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "onRemoveRHAPPacket equalizerGaiaHandler is null"
            )
            RhaError.handleError("App.No handler for EQ screen", RhaError.ErrorType.HARD, 0)
            return false
        }
    }

    /**
     * The value -1 stands for "no handler"; otherwise the handler's cached EQ preset is returned.
     */
    override fun getEQCachedPreset(): Int {
        if (equalizerGaiaHandler != null) {
            return equalizerGaiaHandler?.cachedPreset!!
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "getEQCachedPreset equalizerGaiaHandler is null"
            )
            RhaError.handleError("App.No handler for EQ screen", RhaError.ErrorType.HARD, 0)
            return -1
        }
    }

    /**
     * Each ANC forwarding method below follows the same pattern: call ancRhapHandler when present,
     * otherwise log the exception and raise a hard RhaError, returning false or -1 where a value
     * is expected.
     */
    override fun addListener(listener: ANCRhapHandler.RhaANCRhapManagerListener) {
        if (ancRhapHandler != null) {
            ancRhapHandler?.addListener(listener)
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "addListener ancGaiaHandler is null"
            )
            RhaError.handleError("App.Failed to add ANC Listener", RhaError.ErrorType.HARD, 0)
        }
    }

    override fun removeListener(listener: ANCRhapHandler.RhaANCRhapManagerListener) {
        if (ancRhapHandler != null) {
            ancRhapHandler?.removeListener(listener)
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "removeListener ancGaiaHandler is null"
            )
            RhaError.handleError("App.Failed to remove ANC Listener", RhaError.ErrorType.HARD, 0)
        }
    }

    /**
     * Returns the handler's send result; false can mean either a failed send or a missing handler.
     */
    override fun setAnc(onOff: Int): Boolean {
        if (ancRhapHandler != null) {
            return ancRhapHandler?.sendAnc(onOff)!!
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "setAnc ancGaiaHandler is null"
            )
            RhaError.handleError("App.No handler for ANC screen (setAnc)", RhaError.ErrorType.HARD, 0)
            return false
        }
    }

    override fun setAncLevel(level: Int) {}



    override fun setSpeech(onOff: Int): Boolean {
        if (ancRhapHandler != null) {
            return ancRhapHandler?.sendSpeechMode(onOff)!!
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "setSpeech ancGaiaHandler is null"
            )
            RhaError.handleError("App.No handler for ANC screen (setSpeech)", RhaError.ErrorType.HARD, 0)
            return false
        }
    }

    override fun setSpeechLevel(level: Int) {}



    override fun setEnvironment(onOff: Int): Boolean {
        if (ancRhapHandler != null) {
            return ancRhapHandler?.sendEnvironment(onOff)!!
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "sendEnvironment ancGaiaHandler is null"
            )
            RhaError.handleError("App.No handler for ANC screen (setEnv)", RhaError.ErrorType.HARD, 0)
            return false
        }
    }

    /**
     * The UI level is shifted up by one before sending. Example: level 0 is sent as 1, and a false
     * send result raises error code 170.
     */
    override fun setEnvironmentLevel(level: Int) {
        if (ancRhapHandler != null) {
            if (!ancRhapHandler?.sendEnvironmentLevel(level + 1)!!) {
                RhaError.handleError(
                    170
                )
            }
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "setEnvironmentLevel ancGaiaHandler is null"
            )
            RhaError.handleError("App.No handler for ANC screen (setEnvLevel)", RhaError.ErrorType.HARD, 0)
        }
    }

    /**
     * Requests the environment level from the device; the reply arrives asynchronously through the
     * handler's listeners.
     */
    override fun getEnvironmentLevel(): Boolean {
        if (ancRhapHandler != null) {
            return ancRhapHandler?.getEnvironmentLevel()!!
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "getEnvironmentLevel ancGaiaHandler is null"
            )
            RhaError.handleError("App.No handler for ANC screen (getEnvLevel)", RhaError.ErrorType.HARD, 0)
            return false
        }
    }

    override fun setQAMode(onOff: Int): Boolean {
        if (ancRhapHandler != null) {
            return ancRhapHandler?.sendQAMode(onOff)!!
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "setQAMode ancGaiaHandler is null"
            )
            RhaError.handleError("App.No handler for ANC screen (setQAMode)", RhaError.ErrorType.HARD, 0)
            return false
        }
    }

    override fun setAncOff(): Boolean {
        if (ancRhapHandler != null) {
            return ancRhapHandler?.sendAncOff()!!
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "setAncOff ancGaiaHandler is null"
            )
            RhaError.handleError("App.No handler for ANC screen (setAncOff)", RhaError.ErrorType.HARD, 0)
            return false
        }
    }

    override fun getANCCachedPreset(): Int {
        if (ancRhapHandler != null) {
            return ancRhapHandler?.getCachedPreset()!!
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "setAncOff ancGaiaHandler is null"
            )
            RhaError.handleError("App.No handler for ANC screen (getANCCachedPreset)", RhaError.ErrorType.HARD, 0)
            return -1
        }
    }

    override fun setANCCachedPreset(ancPreset: Int) {
        if (ancRhapHandler != null) {
            ancRhapHandler?.setCachedPreset(ancPreset)
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "setANCCachedPreset ancGaiaHandler is null"
            )
            RhaError.handleError("App.No handler for ANC screen (setANCCachedPreset)", RhaError.ErrorType.HARD, 0)
        }
    }

    /**
     * Reverses the +1 offset used when setting. Example: a cached handler value of 3 returns 2,
     * and a null cached value becomes 0 - 1 = -1.
     */
    override fun getCachedEnvLevel(): Int {
        if (ancRhapHandler != null) {
            return ancRhapHandler?.getCachedEnvLevel().orZero() - 1
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "getCachedEnvLevel ancGaiaHandler is null"
            )
            RhaError.handleError("App.No handler for ANC screen (getCachedEnvLevel)", RhaError.ErrorType.HARD, 0)
            return -1
        }
    }

    override fun getCachedSpeechLevel(): Int {
        return 0
    }

    override fun getCachedAncLevel(): Int {
        return 0
    }



    override fun setCachedSpeechLevel(level: Int) {

    }

    override fun setCachedAncLevel(level: Int) {

    }

    /**
     * Stores level + 1 so that getCachedEnvLevel, which subtracts one, returns the same value that
     * was set.
     */
    override fun setCachedEnvLevel(level: Int) {
        if (ancRhapHandler != null) {
            ancRhapHandler?.setCachedEnvLevel(level + 1)
        } else {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "setCachedEnvLevel ancGaiaHandler is null"
            )
            RhaError.handleError("App.No handler for ANC screen (setCachedEnvLevel)", RhaError.ErrorType.HARD, 0)
        }
    }

    override fun getSpeechLevel(): Boolean {
        return false
    }

    override fun getAncLevel(): Boolean {
        return false
    }

    /**
     * The safe call yields null when ancRhapHandler is null, and that is what triggers the error
     * report.
     */
    override fun getAllANCModes() {
        if (ancRhapHandler?.getAllANCModes() == null) {
            Tracking.logException(
                EarbudHomeScreenActivity::class.java.simpleName,
                "getAllANCModes ancGaiaHandler is null"
            )
            RhaError.handleError("App.No handler for ANC screen (getAllANCModes)", RhaError.ErrorType.HARD, 0)
        }
    }

    /**
     * Acts only in the beta flavour. It decodes a lost-bud position from a raw packet and stores
     * it on the bud named by data[4]. The packet needs at least 15 bytes, or the indexing throws.
     */
    override fun debugProcessLostEarbudPositiion(data: ByteArray) {
        if (BuildConfig.FLAVOR == "beta") {
            val currentDevice = getDevice()
            if (currentDevice != null) {
                this.currentDevice = currentDevice
                // Latitude is decoded from data[5..9], longitude from data[10..14];
                // the first byte of each group is a signed multiplier
                val lat = data[5] *
                    (getPositiveByteValue(data[6]) +
                        getPositiveByteValue(data[7]) / 60 +
                        (getPositiveByteValue(data[8]) * 256 + getPositiveByteValue(data[9])) / (3600 * 1000))

                val lon = data[10] *
                    (getPositiveByteValue(data[11]) +
                        getPositiveByteValue(data[12]) / 60 +
                        (getPositiveByteValue(data[13]) * 256 + getPositiveByteValue(data[14])) / (3600 * 1000))

                // Worked trace with data[5..9] = 1, 51, 30, 0x01, 0xF4: 1 × (51 + 30/60 + (1 × 256
                // + 244)/3600000) = 51.5 + 500/3600000 ≈ 51.50013889.
                val earbudPosition = String.format("Saving earbud position Lat %3.8f, Lon %3.8f ", lat, lon)
                Timber.d(earbudPosition + ByteArrayUtils.byteArrayToHexString(data))

                //Earbud is in data[4], 0 is the left one
                if (data[4].toInt() == 0) {
                    // data[4] = 0 updates the left bud; any other value updates the right bud. The
                    // other bud's stored position is left untouched.
                    this.currentDevice?.leftLat = lat
                    this.currentDevice?.leftLon = lon
                    this.currentDevice?.leftDate = System.currentTimeMillis()
                    deviceRepository?.insert(this.currentDevice!!)
                    debugToast("Recorded left bud at $earbudPosition")
                } else {
                    this.currentDevice?.rightLat = lat
                    this.currentDevice?.rightLon = lon
                    this.currentDevice?.rightDate = System.currentTimeMillis()
                    deviceRepository?.insert(this.currentDevice!!)
                    debugToast("Recorded right bud at $earbudPosition")
                }
            } else {
                Timber.d("getDevice() device is null")
            }
        }
    }

    override fun updateBatteryLevel(batLevel: Int) {}
    /**
     * Reads a byte as unsigned: -1 (0xFF) becomes 255.0, and 0x7F stays 127.0.
     */
    private fun getPositiveByteValue(value: Byte): Double = (value.toInt() and 0xff).toDouble()

    companion object {
        // Tag string for logging, taken from this class's simple name.
        val TAG: String = EarbudHomeScreenActivity::class.java.simpleName
    }
}
