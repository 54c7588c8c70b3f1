/*
 * Runs the shared home screen for a connected audio device: it checks location permission and a
 * layout id before showing anything, and it reacts to the device's service connection and to
 * EventBus events. When the service connects, it builds the RHAP handlers, asks the device for its
 * status values, and stores the replies in DeviceData and the presenter. Outgoing packets pass
 * through sendRHAPPacket, which logs them, queues them in the presenter and hands them to the
 * service. Timeouts become hard errors. A bound location service can feed position fixes into
 * currentLocation, and concrete subclasses supply the fragment, battery and connection-state UI
 * through the abstract methods.
 */
package com.taltetix.rhaconnect.activities.devices.common

import android.bluetooth.BluetoothProfile
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.location.Location
import android.location.LocationListener
import android.media.AudioManager
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.FirmwareUpdatePromptFragment
import com.taltetix.rhaconnect.activities.OnboardingActivity
import com.taltetix.rhaconnect.activities.ServiceActivity
import com.taltetix.rhaconnect.activities.contracts.CommonHomescreenContract
import com.taltetix.rhaconnect.activities.devices.bell.BellHomeScreenFragment
import com.taltetix.rhaconnect.activities.presenters.CommonHomescreenPresenter
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.activities.settings.FirmwareUpdatePromptInterface
import com.taltetix.rhaconnect.activities.settings.firmware.FirmwareUpdateVersionActivity
import com.taltetix.rhaconnect.activities.settings.voiceprompts.VoicePromptLanguage
import com.taltetix.rhaconnect.blescanning.ScanningManager
import com.taltetix.rhaconnect.controls.RHABottomNavigationView
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.event.AppManifestDownloadEvent
import com.taltetix.rhaconnect.event.ProductManifestDownloadedEvent
import com.taltetix.rhaconnect.find.LocationListenerActivationEvent
import com.taltetix.rhaconnect.gatt.GATTServices
import com.taltetix.rhaconnect.permissions.PermissionsManager
import com.taltetix.rhaconnect.rhap.AutoTimerManager
import com.taltetix.rhaconnect.rhap.MainRhapManager
import com.taltetix.rhaconnect.rhap.RemoteRhapManager
import com.taltetix.rhaconnect.rhap.handlers.ANCRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.AutoTimerHandler
import com.taltetix.rhaconnect.rhap.handlers.CustomizationRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.EqualizerRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.MainRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.ProductInterface
import com.taltetix.rhaconnect.rhap.handlers.RemoteRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.RhapSendInterface
import com.taltetix.rhaconnect.services.LocationListenerService
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.PacketList
import com.taltetix.rhaconnect.utils.RhaPacket
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.gone
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.orZero
import com.taltetix.rhaconnect.utils.show
import com.taltetix.rhaconnect.utils.then
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import kotlin.experimental.and
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

/**
 * Class to support Common Features for Homescreen for devices
 */
abstract class CommonHomeScreenActivity : ServiceActivity<CommonHomescreenContract.View, CommonHomescreenPresenter>(),
    CommonHomescreenContract.View, ProductInterface, MainRhapManager.MainRhapManagerListener,
    RemoteRhapManager.RhapManagerListener, AutoTimerManager.RhapManagerListener, HomeScreenFragmentInterface,
    SettingsFragmentInterface, LocationListener, RhapSendInterface,
    FirmwareUpdatePromptInterface {

    /**
     * Stays null until onServiceConnected creates it, so every request method below returns early
     * before then.
     */
    private var mainGaiaHandler: MainRhapHandler? = null
    final override var remoteGaiaHandler: RemoteRhapHandler? = null
        private set
    protected var equalizerGaiaHandler: EqualizerRhapHandler? = null
        set(value) {
            field = value
        }
    protected var ancRhapHandler: ANCRhapHandler? = null
        set(value) {
            field = value
        }
    private var autoTimerHandler: AutoTimerHandler? = null

    protected var theAudioManager: AudioManager? = null

    /**
     * Set only at the end of onGattReady and cleared by onServiceDisconnected, so isGattReady is
     * true only after all the initial device requests have been issued.
     */
    final override var isGattReady: Boolean = false
        private set

    /**
     * Makes init() build the bottom navigation only on the first onDeviceConnected, even if the
     * service connects again.
     */
    private var shouldInitialiseView = true

    protected var customizationRhapHandler: CustomizationRhapHandler? = null
        set(value) {
            field = value
        }
    /**
     * Checked with "is BellHomeScreenFragment" to route or suppress disconnect and remote-control
     * callbacks.
     */
    protected var selectedFragment: Fragment? = null

    protected var locationService: LocationListenerService? = null
    /**
     * Kept in step with DeviceData.serialNumber by onSerialNumber and updateSerialNumber.
     */
    protected var serialNumber: String? = null
    /**
     * Holds only the most recent fix delivered to onLocationChanged. It stays null until the
     * location service reports one.
     */
    protected var currentLocation: Location? = null
    protected var rhaDeviceName: String? = null
    /**
     * Created lazily by handleFirmWareUpdateOnHomescreenLaunch and reused afterwards. onResume and
     * onBackPressed remove it from the fragment manager but keep the instance.
     */
    protected var firmwareUpdatePromptFragment: FirmwareUpdatePromptFragment? = null

    /**
     * Subclasses can override this to give init() a different navigation menu layout.
     */
    protected open fun getNavViewLayout(): Int = R.layout.layout_bottom_navigation_view

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without location permission the whole task is replaced by onboarding, and nothing else
        // in onCreate runs, including EventBus registration.
        if (!PermissionsManager.checkIfUserHasLocationPermission(this)) {
            startActivityEnterFromLeft(OnboardingActivity::class.java)
            finishAffinity()
            return
        }
        // A zero layout id means no device layout was chosen, so the screen closes after logging
        // instead of inflating an invalid resource.
        if (DeviceData.homescreenLayoutId == 0) {
            Tracking.logException(
                message = "CommonHomescreen onCreate DeviceData.homescreenLayoutId is 0"
            )
            finish()
            return
        }
        setActivityView(DeviceData.homescreenLayoutId, true)

        // setup the ScanningManager callback
        ScanningManager.setCallback(null)
        // Safe cast, so theAudioManager is null rather than throwing if the service is
        // unavailable.
        theAudioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager

        // A missing intent or extra counts as not connected. The presenter's flag later decides
        // whether onServiceConnected calls onDeviceConnected.
        presenter.setIsDeviceConnected(intent?.getBooleanExtra(DEVICE_CONNECTED, false).orFalse())

        Timber.d("onCreate register EventBus")
        // Registration must be matched by the unregister in onDestroy. The @Subscribe handlers
        // below receive events only while registered.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        firebaseAnalytics()?.setCurrentScreen(
            this,
            Tracking.getScreenName("HOME"),
            Tracking.getScreenName("HOME")
        )
        // fragmentId is set by onNewIntent and consumed once here, then cleared so a later resume
        // does not reselect it. If the extra was missing, the id is 0 from orZero, which is still
        // non-null and is passed to selectFragment.
        presenter.fragmentId?.let {
            selectFragment(it)
            val bottomNav = findViewById<RHABottomNavigationView>(R.id.rhaBottomNavigationView)
            bottomNav.setIcon(it)
            presenter.fragmentId = null
        }

        firmwareUpdatePromptFragment?.let {
            // The prompt is removed only once its button was pressed, for example after returning
            // from the firmware screen. An unanswered prompt stays visible.
            if (it.isAdded && it.buttonClicked) {
                supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
        }

        // Mock devices have no real service to bind, so the connection path runs directly on the
        // first resume; later resumes keep the handlers the fragments have registered with.
        if (DeviceData.isMockDevice && mainGaiaHandler == null) {
            onServiceConnected()
        }

        // Restarts location listening when the saved preference asks for it. The preference is
        // written by the LocationListenerActivationEvent handler.
        if (SharedPref.instance().getLocationListening(false) && !DeviceData.isMockDevice) {
            startLocationListenerService()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // unbindService throws if the connection is not bound, so a failure here is logged and
        // does not stop the EventBus unregister and packet cleanup that follow.
        try {
            stopLocationListenerService()
        } catch (e: Exception) {
            Tracking.logException(
                message = "CommonHomeScreenActivity: OnDestroy, locationListener Exception",
                throwable = e
            )
        }
        Timber.d("onStop unregister EventBus")
        EventBus.getDefault().unregister(this)
        // Drops the logged packet history so a new home screen starts empty.
        PacketList.clear()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == ACTION_SELECT_FRAGMENT) {
            // Only records the id; selection happens in onResume, after the activity is visible
            // again.
            presenter.fragmentId = intent.extras?.getInt(EXTRA_VIEWID).orZero()
        }
    }

    override fun onBackPressed() {
        // An open firmware prompt takes the first back press and only closes itself.
        if (firmwareUpdatePromptFragment?.isAdded.orFalse()) {
            firmwareUpdatePromptFragment?.let {
                supportFragmentManager.beginTransaction().remove(it).commitAllowingStateLoss()
            }
            return
        }

        if (supportFragmentManager.backStackEntryCount == 0) {
            // With more than one device connected, back returns to scanning so another device can
            // be picked. With one or none, the whole task is closed.
            if (DeviceData.currentlyConnectedRhaDevicesCount > 1) {
                returnToScanning()
            } else {
                finishAffinity()
            }
        } else {
            supportFragmentManager.popBackStack()
        }
    }

    @Suppress("unused")
    @Subscribe
    fun onEventMainThread(event: LocationListenerActivationEvent) {
        Timber.d("EventBus receiving LocationListenerActivationEvent")

        // The preference is saved alongside the service change so that onResume restores the same
        // state next time.
        if (event.activate) {
            startLocationListenerService()
            SharedPref.instance().setLocationListening(true)
        } else {
            stopLocationListenerService()
            SharedPref.instance().setLocationListening(false)
        }
    }

    @Suppress("unused")
    @Subscribe
    fun onEventMainThread(event: AppManifestDownloadEvent) {
        handleUpdateAvailableForHelpIcon()
    }

    @Suppress("unused")
    @Subscribe
    fun onEventMainThread(event: ProductManifestDownloadedEvent) {
        handleUpdateAvailableForHelpIcon()
        // A new product manifest can change whether a firmware update is due, so both the help
        // badge and the full-screen prompt are re-evaluated.
        handleFirmWareUpdateOnHomescreenLaunch()
    }

    private val locationServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to the LocalService, cast the IBinder and get LocalService instance
            Timber.d("onServiceConnected()")
            // Class.cast throws ClassCastException if the binder is not a LocalBinder. The result
            // is a LocalBinder reference, hence the safe call on the next line.
            val binder = getLocationServceBinderClass().cast(service)
            locationService = binder?.service
            // The activity passes itself as the LocationListener, so fixes arrive in
            // onLocationChanged below.
            locationService?.startLocationListening(this@CommonHomeScreenActivity)
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            Timber.d("onServiceDisconnected()")
            locationService = null
        }
    }

    protected fun getLocationServceBinderClass(): Class<out LocationListenerService.LocalBinder?> {
        Timber.d("getLocationServceBinderClass() returning LocationListenerService.LocalBinder.class")
        return LocationListenerService.LocalBinder::class.java
    }

    override fun onLocationChanged(location: Location) {
        // For example, latitude 10.123456 and longitude -20.0 format as "Lat 10.12346, Lon
        // -20.00000".
        var locStr : String ="Lat %3.5f, Lon %3.5f".format(location.latitude, location.longitude)
        Timber.d("LocationListener onLocationChanged() " + locStr )
        currentLocation = location
    }

    override fun onProviderDisabled(provider:String) {
        Timber.d("LocationListener onProviderDisabled()")
    }

    override fun onProviderEnabled(provider:String) {
        Timber.d("LocationListener onProviderEnabled()")
    }

    override fun onStatusChanged(provider:String, status:Int, extras:Bundle) {
        val statStr: String = "LocationListener onStatusChanged() status %d".format(status)
        Timber.d(statStr)
    }

    /**
     * Guards start and stop against running twice. It is set as soon as binding is requested,
     * before onServiceConnected has delivered the service.
     */
    private var isLocationListening: Boolean = false

    private fun startLocationListenerService() {
        if (!isLocationListening) {
            Intent(this, LocationListenerService::class.java).also { intent ->
                intent.action = "action start location service"
                startService(intent)
                bindService(
                    Intent(this, LocationListenerService::class.java),
                    locationServiceConnection,
                    Context.BIND_AUTO_CREATE
                )
                isLocationListening = true
            }
        }
    }

    private fun stopLocationListenerService() {
        if (isLocationListening) {
            // Unbinding comes first. The service reference is still held, so updates and the
            // listener can be cleared on it before stopService ends the service.
            unbindService(locationServiceConnection)
            locationService?.stopLocationUpdates()
            Intent(this, LocationListenerService::class.java).also { intent ->
                intent.action = "action stop location service"
                startService(intent)
                locationService?.removeListener()
                stopService(intent)
                isLocationListening = false
            }
        }
    }

    override fun setBottomNavigationClickable(isEnabled: Boolean) {
        findViewById<RHABottomNavigationView>(R.id.rhaBottomNavigationView)
            .setEnableClicks(isEnabled)
    }

    override fun updateToolbar(
        show: Boolean,
        title: String?,
        hideBack: Boolean,
        hideCross: Boolean
    ) {
        // When hidden, the title and button flags are ignored. A null title keeps whatever title
        // is already shown.
        if (!show) {
            findViewById<RHAToolbar>(R.id.base_toolbar).gone()
            return
        }
        findViewById<RHAToolbar>(R.id.base_toolbar).show()
        findViewById<RHAToolbar>(R.id.base_toolbar).setHidden(hideBack, cross = hideCross)
        title?.let {
            setToolbarTitle(it)
        }
    }

    override fun setBatteryLevels(batLevelL: Int, batLevelR: Int?) {
        // A missing right level is passed as 0. For example, (80, null) calls
        // updateBatteryLevels(80, 0) and then updateBatteryLevel(80).
        updateBatteryLevels(batLevelL, (batLevelR).orZero())
        updateBatteryLevel(batLevelL)
    }

    override fun getAncHandler(): ANCRhapHandler? = ancRhapHandler

    override val timerHandler: AutoTimerHandler? get() = autoTimerHandler

    override fun featureSupported(feature: Int) {
        onFeatureSupported(feature)
    }

    override fun onFirmwareVersion(firmwareVersion: String) {
        DeviceData.firmwareVersion = firmwareVersion
        DeviceData.handleFirmwareVersions()
        handleUpdateAvailableForHelpIcon()
    }

    override fun onSerialNumber(serialNumber: String) {
        DeviceData.serialNumber = serialNumber
        this.serialNumber = serialNumber
    }

    override fun onVoicePromptLanguage(promptLanguage: Int) {
        // Converts the raw device value to the enum and stores it globally for the settings
        // screens.
        val voicePromptLanguage = VoicePromptLanguage.valueOf(promptLanguage)
        DeviceData.voicePromptLanguage = voicePromptLanguage
    }

    override fun onSmartAssistantStatus(assistantStatus: Int) {
        val assistantSetting = assistantStatus
        DeviceData.currentAssistantSetting = assistantSetting
    }

    override fun onSetAutoTimerState() {
        // Acts only when the timer handler reports powerOff. It then clears stored device data and
        // leaves for scanning, because the device is switching off.
        if (autoTimerHandler?.getPowerOff().orFalse()) {
            ScanningActivity.manualDebug = false
            DeviceData.clearDeviceData()
            returnToScanning()
        }
    }

    override fun onDisconnected() {
        // The Bell fragment keeps the screen when the connection drops. All other fragments get
        // the base disconnect handling.
        if (selectedFragment !is BellHomeScreenFragment) { //not applicable to Bell
            super.onDisconnected()
        }
    }

    override fun receivedGattMessage(type: Int, message: Any) {
        // A battery message that is not an Int is treated as 0. Firmware and serial messages that
        // are not Strings are ignored.
        when (type) {
            // battery level
            3 -> updateBatteryLevel(message as? Int ?: 0)
            // firmware version
            12 -> (message as? String)?.let { DeviceData.firmwareVersion = it }
            // serial number
            13 -> (message as? String)?.let { DeviceData.serialNumber = it }
        }
    }

    override fun refreshConnectionState(state: Int, isManualConnection: Boolean) {
        // Adds the presenter's product name so subclasses can label the connection state.
        refreshHomeScreenConnectionState(state, isManualConnection, presenter.productName)
    }

    abstract fun refreshHomeScreenConnectionState(
        state: Int,
        isManualConnection: Boolean,
        productName: String
    )

    abstract fun selectFragment(viewId: Int)

    abstract fun updateBatteryLevels(batLevelL: Int, batLevelR: Int)

    abstract fun updateBatteryLevel(batLevelL: Int)

    /**
     * Subclasses decode the raw device bytes for the equalizer button and bud position themselves.
     */
    override abstract fun toggleEqButton(value: ByteArray)

    override abstract fun updateBudPosition(value: ByteArray)

    override fun sendPauseWithAmbient(checked: Boolean) {
        //do nothing
    }

    override fun updateMediaControls(isPlaying: Boolean) {
        //do nothing
    }

    override fun createPresenter() = CommonHomescreenPresenter()

    /**
     * These hooks have empty bodies here. Subclasses that support a feature override the matching
     * callback.
     */
    override fun enableGattFeatures(gattServices: GATTServices?) {
        //override if necessary
    }

    override val remoteGaiaManager: RemoteRhapManager.RhapManagerListener get() = this

    override fun onFeatureSupported(feature: Int) {
        //override if necessary
    }

    override fun onFeaturesDiscovered() {
        //override if necessary
    }

    override fun onGetAPIVersion(major: Int, minor: Int, patch: Int) {
        //override if necessary
    }

    override fun onGetLedControl(activated: Boolean) {
        //override if necessary
    }

    override fun onGamingStatus(status: Int) {
        //override if necessary
    }

    override fun onCinemaStatus(status: Int) {
        //override if necessary
    }

    override fun onGetAutoTimerState(state: Int) {
        //override if necessary
    }

    override fun onInformationNotSupported(info: Int) {
        //override if necessary
    }

    override fun onChargerConnected(isConnected: Boolean) {
        //override if necessary
    }

    override fun onAutoTimerStatus(enabled: Int) {
        //override if necessary
    }

    override fun onGetRSSILevel(rssiLevel: Int) {
        //override if necessary
    }

    override fun onSetLastAutoTimerState() {
        //override if necessary
    }

    override fun requestBatteryLevels() {
        // Every request method uses the same two guards. It sends nothing until onServiceConnected
        // has built the handler and the presenter holds a service, and only logs otherwise.
        if (mainGaiaHandler == null || mainGaiaHandler !is MainRhapHandler) {
            Timber.d("requestBatteryLevels() mainGaiaHandler is null")
            return
        }
        if (presenter.service == null) {
            Timber.d("requestBatteryLevels() mService is null")
            return
        }
        Timber.d("requestBatteryLevels() requesting battery levels")
        mainGaiaHandler?.getBatteryLevels()
    }

    override fun requestMasterSlaveStatus() {
        if (mainGaiaHandler == null || mainGaiaHandler !is MainRhapHandler) {
            Timber.d("requestMasterSlaveStatus() mainGaiaHandler is null")
            return
        }
        if (presenter.service == null) {
            Timber.d("requestMasterSlaveStatus() mService is null")
            return
        }
        Timber.d("requestMasterSlaveStatus() requesting master slav status")
        mainGaiaHandler?.getMasterSlaveStatus()
    }

    override fun requestWearDetectionStatus() {
        if (mainGaiaHandler == null || mainGaiaHandler !is MainRhapHandler) {
            Timber.d("requestWearDetectionStatus() mainGaiaHandler is null")
            return
        }
        if (presenter.service == null) {
            Timber.d("requestWearDetectionStatus() mService is null")
            return
        }
        Timber.d("requestWearDetectionStatus() requesting auto pause status")
        mainGaiaHandler?.getWearDetectionStatus()
    }

    override fun requestAutoTimerStatus() {
        if (mainGaiaHandler == null || mainGaiaHandler !is MainRhapHandler) {
            Timber.d("requestAutoTimerStatus() mainGaiaHandler is null")
            return
        }
        if (presenter.service == null) {
            Timber.d("requestAutoTimerStatus() mService is null")
            return
        }
        Timber.d("requestAutoTimerStatus() requesting auto timer status")
        mainGaiaHandler?.getAutoTimerStatus()
    }

    /**
     * Same guard pattern as the other requests. The reply arrives later in onSmartAssistantStatus.
     */
    override fun requestSmartAssistantStatus() {
        if (mainGaiaHandler == null || mainGaiaHandler !is MainRhapHandler) {
            Timber.d("requestAutoTimerStatus() mainGaiaHandler is null")
            return
        }
        if (presenter.service == null) {
            Timber.d("requestAutoTimerStatus() mService is null")
            return
        }
        Timber.d("requestAutoTimerStatus() requesting auto timer status")
        mainGaiaHandler?.getSmartAssistantStatus()
    }

    /**
     * The reply arrives in onFirmwareVersion, which also refreshes the help badge.
     */
    override fun requestFirmwareVersion() {
        if (mainGaiaHandler == null || mainGaiaHandler !is MainRhapHandler) {
            Timber.d("requestFirmwareVersion() mainGaiaHandler is null")
            return
        }
        if (presenter.service == null) {
            Timber.d("requestFirmwareVersion() mService is null")
            return
        }
        Timber.d("requestFirmwareVersion() requesting auto timer status")
        mainGaiaHandler?.getFirmwareVersion()
    }

    /**
     * The reply arrives in onSerialNumber, which updates both the field and DeviceData.
     */
    override fun requestSerialNumber() {
        if (mainGaiaHandler == null || mainGaiaHandler !is MainRhapHandler) {
            Timber.d("requestSerialNumber() mainGaiaHandler is null")
            return
        }
        if (presenter.service == null) {
            Timber.d("requestSerialNumber() mService is null")
            return
        }
        Timber.d("requestSerialNumber() requesting auto timer status")
        mainGaiaHandler?.getSerialNumber()
    }

    override fun requestVoicePromptLanguage() {
        if (mainGaiaHandler == null || mainGaiaHandler !is MainRhapHandler) {
            Timber.d("requestVoicePromptLanguage() mainGaiaHandler is null")
            return
        }
        if (presenter.service == null) {
            Timber.d("requestVoicePromptLanguage() mService is null")
            return
        }
        Timber.d("requestVoicePromptLanguage() requesting voice prompt language")
        mainGaiaHandler?.getVoicePromptLanguage()
    }

    override fun getPresenter(): CommonHomescreenPresenter {
        return presenter
    }

    override val handler: MainRhapHandler? get() = mainGaiaHandler

    override fun onGattReady() {
        // It can be reached from onServiceConnected while the activity is closing. In that case no
        // requests are sent and isGattReady stays false.
        if (isFinishing) {
            return
        }
        Timber.d("CommonHomeScreenActivity onGattReady")
        // The serial number is requested both through the service here and through the RHAP
        // handler below.
        presenter.service?.requestSerialNumber()
        requestWearDetectionStatus()
        requestAutoTimerStatus()
        requestSmartAssistantStatus()
        requestSerialNumber()
        requestFirmwareVersion()
        requestVoicePromptLanguage()
        presenter.service?.requestBatteryNotifications()
        // Set last, so callers that check isGattReady() know every request above has already been
        // sent.
        isGattReady = true
    }

    override fun getMainGaiaHandler(): MainRhapHandler? = mainGaiaHandler

    override val deviceName: String get() = presenter.deviceName

    override fun onActivityClick(activity: Class<out AppCompatActivity>) {
        startActivityEnterFromRight(activity)
    }

    override fun handleMessageFromService(message: Message) {
        presenter.handleMessageFromService(message)
    }

    override fun onServiceConnected() {
        if (isFinishing) {
            return
        }
        // The handlers must be built before onGattReady at the end of this method, because its
        // request calls return early while mainGaiaHandler is null.
        DeviceData.isConnected = true
        mainGaiaHandler = MainRhapHandler(this, this)
        remoteGaiaHandler = RemoteRhapHandler(this)
        equalizerGaiaHandler = EqualizerRhapHandler(this, this)
        ancRhapHandler = ANCRhapHandler(this)
        autoTimerHandler = AutoTimerHandler(this, this)
        customizationRhapHandler = CustomizationRhapHandler(this)
        presenter.getGeneralDeviceInformation()
        // A missing service gives connection state 0 through orZero; a mock device counts as connected.
        refreshConnectionState(
            if (DeviceData.isMockDevice) BluetoothProfile.STATE_CONNECTED else presenter.service?.connectionState.orZero(),
            false
        )
        presenter.getGAIAFeatures()
        enableGattFeatures(presenter.service?.gattSupport)
        // Mock devices are treated as connected even if the intent extra said otherwise.
        if (presenter.isDeviceConnected || DeviceData.isMockDevice) {
            onDeviceConnected()
        }
        onGattReady()
    }

    override fun onServiceDisconnected() {
        // Only the readiness flag is cleared. The handlers stay in place until the next
        // onServiceConnected replaces them.
        isGattReady = false
    }

    override fun onDeviceFailedToConnect() {
        Tracking.logException(message = "Failed to connect")
        // A hard error is raised and the screen exits, so nothing else on this screen runs after a
        // failed connection.
        RhaError.handleError("Ble.Failed to connect", RhaError.ErrorType.HARD, 0)
        exit()
    }

    override fun onDeviceConnected() {
        presenter.setIsDeviceConnected(true)
        // The navigation is built only on the first connection, because init() is guarded by
        // shouldInitialiseView.
        init()
    }

    override fun onGetBatteryLevel(batLevel: Int) {
        val batStr: String = "onGetBatteryLevel %08x".format(batLevel)
        Timber.d(batStr)
        // Integer scaling against 3700, truncated. For example, 1850 gives 185000 / 3700 = 50,
        // 1000 gives 27, and values above 3700 give more than 100. The per-bud levels are then
        // requested, which eventually calls setBatteryLevels.
        presenter.batteryLevel = (batLevel * 100) / 3700
        requestBatteryLevels()
    }

    override fun onRemoteControlNotSupported() {
        if (selectedFragment is BellHomeScreenFragment) {
            (selectedFragment as BellHomeScreenFragment).onRemoteControlNotSupported()
        }
    }

    override fun sendRHAPPacket(
        packet: ByteArray,
        overWrite: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean {
        // payload offset depends on the transport type
        val offset = (DeviceData.transportType == 0).then(0) ?: 4
        // The flag byte is tested for bit 0x80. For example, with offset 4 and a packet of at
        // least 7 bytes, a byte of 0x81 at index 6 has 0x81 and 0x80 = 0x80, so the packet is
        // reported as a hard error. Execution continues, and the packet is still logged and queued
        // below.
        if (packet.size >= (offset + 3) && (packet[offset + 2] and 0x80.toByte()) == 0x80.toByte()) {
            Tracking.logException(
                message = "Trying to send a packet that has been returned from device ${ByteArrayUtils.byteArrayToHexString(
                    packet
                )}"
            )
            RhaError.handleError("Ble.Sending an acknowledged package", RhaError.ErrorType.HARD, 0)
        }
        // Short packets are only logged here and are still sent.
        if (packet.size < 6) {
            // Check  the packet length is not too short!!!
            Timber.d("Error! BREDR packet to short")
        }
        // Every outgoing packet is logged, even when no service is available to send it.
        PacketList.addPacket(1, packet)
        // If mobile is sending a command, put it into the queue for response
        return if (presenter.service != null) {
            val rhaPacket = RhaPacket(packet, rhapHandlerInterface)
            presenter.addPacketToGaiaQueue(rhaPacket)
            Timber.d("gaiaQueue add packet ${ByteArrayUtils.byteArrayToHexString(packet)}")
            presenter.service?.sendRHAPPacket(packet, overWrite).orFalse()
        } else false
    }

    override fun onRhapPacketTimeout(packet: ByteArray) {
        // Timeouts are ignored while the screen is closing or for mock devices.
        if (!isFinishing && !DeviceData.isMockDevice) {
            val interf = presenter.getRhapHandlerInterface(packet)
            // A missing interface is only logged. The timeout is still escalated unless an upgrade
            // is running.
            if (interf == null) {
                Tracking.logException(
                    message = "onRhapPacketTimeout Failed to get rhapInterface for packet ${ByteArrayUtils.byteArrayToHexString(
                        packet
                    )}"
                )
            }
            // During a firmware upgrade a timed-out packet does not raise an error, so the upgrade
            // is not interrupted.
            if (DeviceData.isUpgrading) {
                return
            }
            Tracking.logException(
                message = "onRhapPacketTimeout disconnecting as packet has timed out " + ByteArrayUtils.byteArrayToHexString(
                    packet
                )
            )

            // The timed-out packet goes with the hard error so the error handler has the raw
            // bytes.
            RhaError.handleError("Ble.timeout", RhaError.ErrorType.HARD, 0, data = packet)
        }
    }

    override fun startFirmwareActivity() {
        startActivityEnterFromRight(FirmwareUpdateVersionActivity::class.java)
    }

    private fun init() {
        // Initialise the bottom navigation only once
        if (shouldInitialiseView) {
            // Home is the initially selected button, and navigation taps call back into
            // selectFragment with the tapped view id.
            findViewById<RHABottomNavigationView>(R.id.rhaBottomNavigationView)?.initialise(
                getNavViewLayout(),
                ::selectFragment,
                getColor(R.color.very_dark_grey),
                getColor(R.color.grey),
                R.id.nav_button_home,
                true
            )
            shouldInitialiseView = false
            findViewById<RHABottomNavigationView>(R.id.rhaBottomNavigationView)?.setEnableClicks(
                true
            )
        }
    }

    protected fun handleFirmWareUpdateOnHomescreenLaunch() {
        // The flag is set before the prompt is displayed, so the prompt appears at most once while
        // the stored flag stays true, even though every product-manifest event calls this method.
        if (!SharedPref.instance().getCurrentFirmwarePrompt()) {
            if (DeviceData.deviceType?.shouldShowFirmwareUpdate().orFalse()) {
                SharedPref.instance().setCurrentFirmwarePrompt(true)
                if (firmwareUpdatePromptFragment == null) {
                    firmwareUpdatePromptFragment = FirmwareUpdatePromptFragment.newInstance()
                }

                firmwareUpdatePromptFragment?.let {
                    displayFragmentFullScreen(it, R.id.full_homeScreen_fragment_container)
                }
            }
        }
    }

    private fun handleUpdateAvailableForHelpIcon() {
        // Some layouts may lack the badge view, so the null-safe let skips the update when it is
        // absent.
        val helpIcon = findViewById<View>(R.id.help_icon_notification)
        helpIcon?.let {
            // The badge shows when either an app update or a firmware update is due, and is hidden
            // only when neither is.
            if (DownloadHelper.shouldUpdateAppVersion() ||
                DeviceData.deviceType?.shouldShowFirmwareUpdate().orFalse()) {
                it.show()
            } else {
                it.visibility = View.GONE
            }
        }
    }

    /**
     * Subclasses can override this. The base version keeps the field and DeviceData in step, as
     * onSerialNumber does.
     */
    protected open fun updateSerialNumber(serialNumber: String) {
        Timber.d("updateSerialNumber " + serialNumber)
        this.serialNumber = serialNumber
        DeviceData.serialNumber = serialNumber
    }

    companion object {
        /**
         * Intent extra that carries the view id; onNewIntent reads it only for
         * ACTION_SELECT_FRAGMENT intents.
         */
        const val EXTRA_VIEWID = "extra viewid"

        /**
         * A mutable process-wide flag shared by every instance through the companion object.
         */
        var isHomescreenFragmentAnimating = false

        const val DEVICE_MAC_ADDRESS = "bluetooth device"
        /**
         * Boolean extra read in onCreate to seed the presenter's connected flag.
         */
        const val DEVICE_CONNECTED = "device_connected"
        const val RHA_PROD_ID = "rha product id"

        const val ACTION_SELECT_FRAGMENT = "action select fragment"
    }

}
