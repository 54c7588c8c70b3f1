package com.taltetix.rhaconnect.activities.scanning

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.provider.Settings
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.taltetix.rhaconnect.BuildConfig
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.OnboardingActivity
import com.taltetix.rhaconnect.activities.ServiceActivity
import com.taltetix.rhaconnect.activities.contracts.ScanningContract
import com.taltetix.rhaconnect.activities.devices.bell.BellHomeScreenActivity
import com.taltetix.rhaconnect.activities.devices.kelvin.KelvinHomeScreenActivity
import com.taltetix.rhaconnect.activities.devices.maxwell.MaxwellHomeScreenActivity
import com.taltetix.rhaconnect.activities.presenters.ScanningPresenter
import com.taltetix.rhaconnect.activities.settings.NoConnectionHelpActivity
import com.taltetix.rhaconnect.activities.settings.faq.FAQActivity
import com.taltetix.rhaconnect.blescanning.ScanningManager
import com.taltetix.rhaconnect.controls.RHADialog
import com.taltetix.rhaconnect.database.DeviceRepository
import com.taltetix.rhaconnect.database.entity.Device
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.devices.RhaDeviceType
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.event.AppManifestDownloadEvent
import com.taltetix.rhaconnect.event.ClassicConnectionEvent
import com.taltetix.rhaconnect.permissions.PermissionsManager
import com.taltetix.rhaconnect.protocols.GaiaV2Vendor
import com.taltetix.rhaconnect.protocols.GaiaV3Vendor
import com.taltetix.rhaconnect.protocols.ProtocolInterface
import com.taltetix.rhaconnect.protocols.RhapVendor
import com.taltetix.rhaconnect.receivers.BREDRDiscoveryReceiver
import com.taltetix.rhaconnect.rhap.MainRhapManager
import com.taltetix.rhaconnect.rhap.handlers.MainRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.MockRhapPacket
import com.taltetix.rhaconnect.rhap.handlers.RhapSendInterface
import com.taltetix.rhaconnect.timeout.Timeout
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.getLottieJson
import com.taltetix.rhaconnect.utils.gone
import com.taltetix.rhaconnect.utils.hide
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.orTrue
import com.taltetix.rhaconnect.utils.show
import com.taltetix.rhaconnect.utils.then
import com.taltetix.rhaconnect.utils.debugToast
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

/**
 * Serves as the view for the presenters, as the listener for classic discovery broadcasts and as
 * the selection listener of its own device list adapter, so one instance receives scan results,
 * broadcasts and taps.
 */
class ScanningActivity : ServiceActivity<ScanningContract.View, ScanningPresenter>(),
    ScanningContract.View, BREDRDiscoveryReceiver.BREDRDiscoveryListener,
    DevicesListAdapter.IDevicesListAdapterListener {

    /**
     * The contract presenter is the ScanningManager singleton, not the ScanningPresenter built by
     * createPresenter. On first access the lazy block points ScanningManager's callback at this
     * activity. Scan start and stop go through this field, while service, timeout and message
     * calls go through presenter.
     */
    internal val scanningPresenter: ScanningContract.Presenter by lazy {
        ScanningManager.apply { callback = this@ScanningActivity }
    }

    /**
     * Receives BluetoothDevice.ACTION_FOUND broadcasts only between registerReceiver in onResume
     * and unregisterReceiver in onPause.
     */
    private val discoveryReceiver = BREDRDiscoveryReceiver(this)
    private var devices: List<Device> = emptyList()
    /**
     * Holds the rows shown in the list. resetAdapter empties it before rescans, and contains and
     * findAndSelectProduct look rows up by MAC address.
     */
    internal var devicesAdapter = DevicesListAdapter(this)
    /**
     * Gates showHowToConnectFragment together with the finishing and destroyed checks.
     */
    private var isAdapterEmpty = true
    /**
     * Receives a clone of the inflated main layout during the splash, taken before the start
     * constraints are applied.
     */
    internal val constraintSetMain = ConstraintSet()
    /**
     * Loaded from the end layout file during the splash; it is the target of the one-second
     * transition.
     */
    internal val constraintSetEnd = ConstraintSet()
    /**
     * Loaded from the start layout file and applied almost instantly, so the splash begins from
     * that arrangement.
     */
    private val constraintSetStart = ConstraintSet()
    /**
     * Controls faded as a group: hideControls makes them transparent before the splash, and
     * fadeInControls brings them back over one second.
     */
    private var viewList = arrayOf<View>()
    /**
     * Last layout chosen by handleLayoutChanges. Comparing against it stops repeated scan
     * callbacks with the same result count from rerunning the same fades and layout setup.
     */
    private var currentScanningState = CurrentScanningState.SINGLE_DEVICE
    /**
     * Cancelled on pause and whenever the no-devices layout is shown.
     */
    internal var scanningTimeout: Timeout? = null
    /**
     * When false, handleMessageFromService drops service messages. It is cleared in onStop and set
     * again in onResume.
     */
    private var receiveMessages = true
    /**
     * Home-screen intent prepared when a device is chosen. The first battery reply launches it and
     * sets it to null, so later replies do not open a second screen.
     */
    private var activityIntent: Intent? = null
    /**
     * Armed for 15000 ms once a real device is chosen. It calls restart() unless a battery reply
     * cancels it first.
     */
    private var connectionTimeout: Timeout? = null
    private var constraintLayout: ConstraintLayout? = null
    /**
     * Set once the delayed start has run. Until then ClassicConnectionEvent is ignored, so it
     * cannot rearrange the layout during start-up.
     */
    internal var hasStartupAnimationCompleted = false
    /**
     * Read by startAnimation; when true, the search animation runs even with no classic device
     * connected.
     */
    internal var manualRefresh = false

    companion object {
        private val TAG = ScanningActivity::class.java.simpleName

        const val SCANNING_ACTIVITY_DISCONNECT = "scanning activity disconnect"

        const val STARTUP_ANIMATION_TIME = 1000L

        /**
         * Debug switch shared by every instance. Tapping the logo toggles it when the downloaded
         * flags contain enableVirtualDevices. While it is on, the list layout is forced and the
         * search animation keeps running.
         */
        var manualDebug = false

        /**
         * Keyed by a device type's trueName. configureTransport reads the ble, bredr and only_ble
         * values from it.
         */
        val transportMap: HashMap<String, String> = BuildConfig.TRANSPORT_MAP as HashMap<String, String>
    }

    /**
     * DeviceData holds this state. handleDisconnecting reads it on every resume, acts on it once
     * and sets it back to IDLE.
     */
    enum class DisconnectingState {
        IDLE, STANDARD_DISCONNECT, ACL_DISCONNECT
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so the @Subscribe handlers receive events only
        // while the activity is started.
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onEventMainThread(event: AppManifestDownloadEvent) {
        // Shows the help badge when DownloadHelper reports that the app version should update, and
        // removes it from layout otherwise. The same check runs in onResume and after the delayed
        // start, so the badge follows the manifest whichever happens first.
        findViewById<View>(R.id.help_icon_notification)?.run {
            if (DownloadHelper.shouldUpdateAppVersion()) {
                show()
            } else {
                visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs first, so a pending disconnect clears device data or restarts scanning before the
        // rest of resume reads DeviceData.
        handleDisconnecting()

        checkLocationPermission()
        if (isFinishing) return

        firebaseAnalytics()?.setCurrentScreen(this, Tracking.getScreenName("SCANNING"), Tracking.getScreenName("SCANNING"))

        // Registered on every resume; unregisterReceiver in onPause undoes it.
        registerReceiver()

        // Cleared here so that onBluetoothDisconnected can retry a connection again.
        customIsPaused = false

        // A currently connected device reported by DeviceData brings up the legacy-product dialog
        // through legacyProductUI.
        DeviceData.listenForCurrentlyConnectedDevice {
            legacyProductUI()
        }

        receiveMessages = true

        findViewById<View>(R.id.help_icon_notification)?.run {
            if (DownloadHelper.shouldUpdateAppVersion()) {
                show()
            } else {
                visibility = View.GONE
            }
        }

        // Beta builds only. Virtual devices stay listed only when both the stored preference and
        // the downloaded enableVirtualDevices flag are set; orFalse treats missing flags as off,
        // which removes them.
        if (BuildConfig.FLAVOR.contains("beta")) {
            if (!SharedPref.instance().getVirtualDevices() || !DownloadHelper.getAppVersionFlags().contains("enableVirtualDevices").orFalse()) {
                ScanningManager.scanCallback?.removeVirtualDevices()
            } else {
                ScanningManager.scanCallback?.addVirtualDevices()
            }
        }

        // Clearing these marks that no home screen is active; startHomeScreenActivity sets the
        // layout id again on the next selection.
        DeviceData.deviceType = null
        DeviceData.homescreenLayoutId = 0

        presenter.resetTimeout()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        checkLocationPermission()
        setActivityView(R.layout.activity_scanning_main, true)
        PermissionsManager.onboardingInProgress = false

        // The fragment container starts hidden; setHowToConnectFragment shows it and
        // removeHowToConnectFragment hides it again.
        findViewById<FrameLayout>(R.id.scanning_fragment_container).gone()
        // The list container starts transparent so it can be faded in later. In debug mode it
        // stays visible at once because the list layout is forced.
        if (!manualDebug) findViewById<ConstraintLayout>(R.id.scanning_recycler_fade_layout).alpha = 0f
        findViewById<LottieAnimationView>(R.id.scanning_circle_anim).apply {
            // The search animation comes from the bundled Lottie JSON that getLottieJson returns
            // for scan_crop.
            setAnimationFromJson(getLottieJson("scan_crop"), null)
            addAnimatorListener(StartupAnimationEndListener(this, this@ScanningActivity))
        }

        viewList = arrayOf(
            findViewById<View>(R.id.scanning_settings_icon_button),
            findViewById<AppCompatImageView>(R.id.scanning_no_connection_image),
            findViewById<TextView>(R.id.scanning_how_to_connect_button),
            findViewById<TextView>(R.id.scanning_searching_text),
            findViewById<LottieAnimationView>(R.id.scanning_circle_anim),
            findViewById<View>(R.id.scanning_no_connection_fade_view)
        )

        findViewById<RecyclerView>(R.id.scanning_recyclerview).apply {
            adapter = devicesAdapter
            val dividerItemDecoration = DividerItemDecoration(baseContext, DividerItemDecoration.VERTICAL)
            // The divider is added only when the drawable resolves; otherwise the list has no
            // divider decoration.
            ContextCompat.getDrawable(baseContext, R.drawable.scanning_divider)?.let {
                dividerItemDecoration.setDrawable(it)
                addItemDecoration(dividerItemDecoration)
            }
        }

        // The first creation plays the splash, which hands off to SplashTransitionRunnable and
        // SplashTransitionListener. Later creations skip it but still wait STARTUP_ANIMATION_TIME
        // (1000 ms) before refreshing the badge, calling onDelayedResume and setting
        // hasStartupAnimationCompleted.
        if (!DeviceData.splashAnimationShown) {
            startSplashAnimation()
        } else {
            finishInitialisation()
            Handler().postDelayed({
                findViewById<View>(R.id.help_icon_notification)?.run {
                    if (DownloadHelper.shouldUpdateAppVersion()) {
                        show()
                    } else {
                        visibility = View.GONE
                    }
                }
                onDelayedResume()
                hasStartupAnimationCompleted = true
            }, STARTUP_ANIMATION_TIME)
        }

        findViewById<TextView>(R.id.scanning_how_to_connect_button).setOnClickListener {
            showHowToConnectFragment()
        }

        findViewById<View>(R.id.scanning_settings_icon_button).setOnClickListener {
            launchSettings()
        }

        findViewById<ImageView>(R.id.scanning_logo).setOnClickListener {
            // Works only when the flags include enableVirtualDevices. Each tap flips manualDebug;
            // in beta builds it then adds or removes the virtual devices and refreshes the list.
            // finishInitialisation then picks the layout for the new mode.
            if (DownloadHelper.getAppVersionFlags().contains("enableVirtualDevices").orFalse()) {
                manualDebug = !manualDebug
                if (BuildConfig.FLAVOR.contains("beta")) {
                    if (manualDebug && DownloadHelper.getAppVersionFlags().contains("enableVirtualDevices").orFalse()) {
                        ScanningManager.scanCallback?.addVirtualDevices()
                        devicesAdapter.notifyDataSetChanged()
                    } else {
                        ScanningManager.scanCallback?.removeVirtualDevices()
                        devicesAdapter.notifyDataSetChanged()
                    }
                }
                finishInitialisation()
            }
        }

        // Copies the configured transports into SharedPref on every creation, before any device is
        // selected.
        configureTransport()
    }

    /**
     * ACL_DISCONNECT clears device data but the address, offers a reconnect through
     * onBluetoothDisconnected and resets the status text. STANDARD_DISCONNECT runs a full restart.
     * Both set the state back to IDLE, so each disconnect is handled once.
     */
    private fun handleDisconnecting() {
        when (DeviceData.disconnectingState) {
            DisconnectingState.ACL_DISCONNECT -> {
                Timber.d("ScanningActivity handleDisconnecting() ACL_DISCONNECT")
                val savedMacAddress = DeviceData.macAddress
                DeviceData.clearDeviceData()
                DeviceData.macAddress = savedMacAddress
                customIsPaused = false
                onBluetoothDisconnected()
                findViewById<TextView>(R.id.scanning_searching_text).text = resources.getString(R.string.locating_device)
                DeviceData.disconnectingState = DisconnectingState.IDLE
            }
            DisconnectingState.STANDARD_DISCONNECT -> {
                Timber.d("ScanningActivity handleDisconnecting() STANDARD_DISCONNECT")
                restart()
                DeviceData.disconnectingState = DisconnectingState.IDLE
            }
            else -> {
            }
        }
    }

    /**
     * Each model is looked up by its trueName. A missing entry gives null, which matches no branch
     * in the configure methods and leaves the stored value unchanged.
     */
    private fun configureTransport() {
        configureBell(transportMap[RhaDeviceType.DEVICE_BELL.trueName])
        configureKelvin(transportMap[RhaDeviceType.DEVICE_KELVIN.trueName])
        configureMaxwell(transportMap[RhaDeviceType.DEVICE_MAXWELL.trueName])
    }

    // Transport values: 0 = BLE, 1 = BR/EDR
    private fun configureBell(transport: String?) {
        // Any other value, including null, leaves bellTransport as it was.
        when (transport) {
            "ble" -> {
                SharedPref.instance().setBellTransport(0)
            }
            "bredr" -> {
                SharedPref.instance().setBellTransport(1)
            }
        }
    }

    private fun configureKelvin(transport: String?) {
        // Same mapping as configureBell, stored in kelvinTransport; other values change nothing.
        when (transport) {
            "ble" -> {
                SharedPref.instance().setKelvinTransport(0)
            }
            "bredr" -> {
                SharedPref.instance().setKelvinTransport(1)
            }
        }
    }

    private fun configureMaxwell(transport: String?) {
        // Maxwell accepts only only_ble, which needs no stored setting; any other value, including
        // null, is only logged as an error.
        when (transport) {
            "only_ble" -> {
            }
            else -> Timber.e("Incorrect transport configured in build.gradle for Maxwell (%s). only ble is allowed", transport)
        }
    }

    override fun updateUIBody(update: String) {
        findViewById<TextView>(R.id.scanning_searching_text).text = update
    }

    override fun restart() {
        // Disconnects any bound service first, then clears isConnecting and the scanning state so
        // that handleLayoutChanges is no longer short-circuited by a connection attempt.
        stopConnection()
        isConnecting = false
        ScanningManager.scanningState = ScanningManager.ScanningState.NOT_STARTED
        DeviceData.clearDeviceData()
        // remove all previous scan devices
        devicesAdapter.resetAdapter()
        // step 1: stop scan
        scanningPresenter.stopScan()
        // Points ScanningManager back at this instance between the stop and the new start, so
        // results from the new scan arrive here.
        ScanningManager.callback = this@ScanningActivity
        // step 2: start a new scan
        scanningPresenter.startScan(true)

        // Rebuilds the layout from the now empty list and the current classic connection state
        // before the status text is reset.
        handleLayoutChanges()

        updateUIBody(getString(R.string.locating_device))
    }

    private fun stopConnection() {
        // Does nothing when no service is bound; the device is disconnected before the service is
        // stopped.
        presenter.service?.let {
            it.disconnectDevice()
            stopService()
        }
    }

    override fun onBackPressed() {
        // The first back press closes the help fragment, and a second one leaves the screen.
        if (howToConnectFragment?.isVisible.orFalse()) {
            removeHowToConnectFragment()
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        // Mirrors registerReceiver in onResume; the IllegalArgumentException guard covers a
        // receiver that was never registered.
        unregisterReceiver()
        // While this is set, onBluetoothDisconnected ignores link drops instead of retrying.
        customIsPaused = true
        presenter.resetTimeout()
        scanningTimeout?.cancel()
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
        presenter.resetTimeout()
        receiveMessages = false
    }

    /**
     * With no classic device connected, handleLayoutChanges picks the layout (usually the
     * no-devices one). In debug mode, when no connection is in progress, it shows the list and
     * starts scanning at once, returning before the tap listener is set. Otherwise it shows the
     * single-device layout. Tapping the status text then empties the list and starts a fresh scan.
     */
    internal fun finishInitialisation() {
        when {
            DeviceData.currentlyConnectedDevices.isEmpty() -> handleLayoutChanges()
            manualDebug && !isConnecting -> {
                handleMultipleDevicesUi()
                onDelayedResume()
                return
            }
            else -> initLayout()
        }
        findViewById<TextView>(R.id.scanning_searching_text).setOnClickListener {
            devicesAdapter.resetAdapter()
            scanningPresenter.stopScan()
            scanningPresenter.startScan()
        }
    }

    private fun hideControls() {
        // Alpha 0 keeps the views in layout so the splash constraints can still move them.
        viewList.forEach {
            it.alpha = 0f
        }
    }

    internal fun fadeInControls() {
        viewList.forEach {
            // Each control goes through Utils.handleViewForegroundFade with a 1000 ms duration.
            Utils.handleViewForegroundFade(false, 1f, 0f, 1000L, it)
        }
    }

    /**
     * Clones the current layout, snaps to the start constraints with a 1 ms ChangeBounds and loads
     * the end constraints. After 250 ms SplashTransitionRunnable runs with a 1000 ms ChangeBounds.
     */
    private fun startSplashAnimation() {
        hasStartupAnimationCompleted = false
        hideControls()
        constraintLayout = findViewById(R.id.scanning_main_layout)
        constraintLayout?.let {
            constraintSetMain.clone(it)
            constraintSetStart.clone(this, R.layout.activity_scanning_start)
            val transition = ChangeBounds()
            transition.duration = 1
            transition.interpolator = AccelerateDecelerateInterpolator()
            TransitionManager.beginDelayedTransition(it, transition)
            constraintSetStart.applyTo(it)
            constraintSetEnd.clone(this, R.layout.activity_scanning_end)

            val changeBounds = ChangeBounds()
            changeBounds.duration = 1000
            changeBounds.interpolator = AccelerateDecelerateInterpolator()
            Handler().postDelayed(SplashTransitionRunnable(it, changeBounds, this), 250)
            // The listener is attached right after posting, well before the 250 ms delay ends, so
            // it is in place when the transition runs.
            changeBounds.addListener(
                    SplashTransitionListener(it, this)
            )
        }
    }

    /**
     * Callback for DeviceRepository.getAllDevices. It filters the stored devices to those
     * Utils.hasLocation accepts, and in debug mode reports by toast when no devices are stored.
     */
    private fun onReadDatabase(readDevices: List<Device>) {
        val devicesWithLocation = mutableListOf<Device>()
        readDevices.forEach {
            if (Utils.hasLocation(it)) {
                devicesWithLocation.add(it)
            }
        }

        if (manualDebug && readDevices.isEmpty()) {
            debugToast("No lost devices recorded ")
        }
    }

    private fun handleLayoutChanges() {
        // While a connection is in progress the layout is frozen; restart or a new selection
        // changes it.
        if (isConnecting) {
            return
        }

        updateIcon(isConnecting)

        if (manualDebug) {
            handleMultipleDevicesUi()
            return
        }

        // Beta builds show the no-devices layout only when there is no classic device and the list
        // is empty. Release builds need only the absence of a classic device.
        if (BuildConfig.FLAVOR.contains("beta")) {
            Timber.d("ScanningDevice debug or beta build")

            if (DeviceData.currentlyConnectedDevices.isEmpty() && devicesAdapter.itemCount == 0) {
                Timber.d("ScanningDevice debud or beta build no devices")
                handleNoDevicesUi()
                return
            }
        } else {
            Timber.d("ScanningDevice release build")

            if (DeviceData.currentlyConnectedDevices.isEmpty()) {
                Timber.d("ScanningDevice release build no devices")
                handleNoDevicesUi()
                return
            }
        }

        // Example: in a release build with one classic device, two scan results and state
        // SINGLE_DEVICE, the else branch sets MULTIPLE_DEVICES and shows the list. A later call
        // that still has two results changes nothing.
        when (ScanningManager.scanResults.size) {
            // handleNoDevicesUi records NO_DEVICES itself, which is why this branch does not set
            // the state.
            0 -> if (currentScanningState != CurrentScanningState.NO_DEVICES) {
                Timber.d("ScanningDevice No devices")
                handleNoDevicesUi()
            }
            1 -> if (currentScanningState != CurrentScanningState.SINGLE_DEVICE) {
                Timber.d("ScanningDevice Single device")
                currentScanningState = CurrentScanningState.SINGLE_DEVICE

                initLayout()
                // The list container is faded while initLayout brings back the single-device
                // status text.
                Utils.handleViewForegroundFade(true, 1f, 0f, 1000L, findViewById<ConstraintLayout>(R.id.scanning_recycler_fade_layout))
            }
            else -> if (currentScanningState != CurrentScanningState.MULTIPLE_DEVICES) {
                Timber.d("ScanningDevice Multiple devices")
                currentScanningState = CurrentScanningState.MULTIPLE_DEVICES
                handleMultipleDevicesUi()
            }
        }
    }

    private fun updateIcon(isConnecting: Boolean) {
        // Dims the settings button to 30% and stops it taking clicks while connecting; full
        // opacity and clicks come back otherwise.
        findViewById<View>(R.id.scanning_settings_icon_button).apply {
            if (isConnecting) {
                alpha = 0.3f
                isClickable = false
            } else {
                alpha = 1f
                isClickable = true
            }
        }
    }

    internal fun initLayout() {
        // Starts or continues the search animation before the no-devices controls are removed from
        // layout.
        startAnimation()
        findViewById<TextView>(R.id.scanning_how_to_connect_button).gone()
        findViewById<View>(R.id.scanning_no_connection_fade_view).gone()
        findViewById<AppCompatImageView>(R.id.scanning_no_connection_image).gone()

        val textView = findViewById<TextView>(R.id.scanning_searching_text)
        textView.show()
        // The then() call returns the connecting string only when isConnecting is true and null
        // otherwise, so the elvis operator falls back to locating_device.
        textView.text = textView.resources.getString(isConnecting.then(R.string.connecting_device) ?: R.string.locating_device)

        updateIcon(isConnecting)
    }

    /**
     * Records NO_DEVICES and hides the list. It shows the help button, fade view and image, whose
     * taps go to NoDevicesRefreshListener. The search animation stays fully opaque but paused, and
     * the list container goes transparent.
     */
    internal fun handleNoDevicesUi() {
        currentScanningState = CurrentScanningState.NO_DEVICES
        findViewById<RecyclerView>(R.id.scanning_recyclerview).hide()
        findViewById<TextView>(R.id.scanning_how_to_connect_button).show()
        findViewById<View>(R.id.scanning_no_connection_fade_view).show()

        findViewById<AppCompatImageView>(R.id.scanning_no_connection_image).apply {
            show()
        }.setOnClickListener(NoDevicesRefreshListener(this))

        // change scanning text
        findViewById<TextView>(R.id.scanning_searching_text).apply {
            show()
            text = resources.getString(R.string.no_classic_connection)
        }

        findViewById<LottieAnimationView>(R.id.scanning_circle_anim).alpha = 1f
        pauseScanningAnim()

        findViewById<ConstraintLayout>(R.id.scanning_recycler_fade_layout).alpha = 0f

        // A no-devices result ends any pending scanning timeout.
        scanningTimeout?.cancel()

        // A legacy product found earlier still gets its dialog in the empty layout.
        if (DeviceData.hasLegacyProductBeenFound) {
            legacyProductUI()
        }
    }

    private fun handleMultipleDevicesUi() {
        findViewById<TextView>(R.id.scanning_how_to_connect_button).gone()
        findViewById<RecyclerView>(R.id.scanning_recyclerview).show()
        // Refreshes rows 0 up to the current scan result count so that existing rows redraw.
        findViewById<RecyclerView>(R.id.scanning_recyclerview).adapter?.notifyItemRangeChanged(0, ScanningManager.scanResults.size)
        // Fades the search animation while the list container fades in.
        Utils.handleViewForegroundFade(true, 1f, 0f, 1000L, findViewById<LottieAnimationView>(R.id.scanning_circle_anim))
        Utils.handleViewForegroundFade(false, 1f, 0f, 1000L, findViewById<ConstraintLayout>(R.id.scanning_recycler_fade_layout))

        findViewById<View>(R.id.scanning_no_connection_fade_view).gone()
        findViewById<AppCompatImageView>(R.id.scanning_no_connection_image).gone()
        findViewById<TextView>(R.id.scanning_searching_text).gone()
    }

    internal fun onDelayedResume() {
        // Reclaims ScanningManager's callback, since another instance or screen may have set it.
        ScanningManager.callback = this@ScanningActivity
        // When the saved MAC address already has a row, that row is selected again and no scan is
        // started. An empty string stands in for a null address in the lookup.
        if (!DeviceData.macAddress.isNullOrBlank()) {
            if (devicesAdapter.contains(DeviceData.macAddress ?: "")) {
                devicesAdapter.findAndSelectProduct(DeviceData.macAddress ?: "")
                return
            }
        }

        // orFalse treats a null adapter state as disabled, so no scan is started.
        if (btAdapter.isEnabled().orFalse()) {

            if (manualDebug) {
                presenter.startScan()
            }

            presenter.startScan()

            if (BuildConfig.FLAVOR.contains("beta")) {
                if (!SharedPref.instance().getVirtualDevices() || !DownloadHelper.getAppVersionFlags().contains("enableVirtualDevices").orFalse()) {
                    ScanningManager.scanCallback?.removeVirtualDevices()
                    devicesAdapter.notifyDataSetChanged()
                } else {
                    ScanningManager.scanCallback?.addVirtualDevices()
                    devicesAdapter.notifyDataSetChanged()
                }
            }
        }

        // The stored devices are read whenever scanning was attempted, whether or not Bluetooth is
        // on.
        DeviceRepository(application).getAllDevices(::onReadDatabase)
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // The send interface is created once per activity, but a new MainRhapHandler is built on
        // every service connection. Both send paths return false when no service is bound.
        if (rhaGaiaSendInterface == null) {
            rhaGaiaSendInterface = RHARhapSendInterface()
        }
        // Most listener callbacks are empty because the battery and status replies this screen
        // needs are routed in onReceiveRhapMessage.
        mainGaiaHandler = MainRhapHandler(rhaGaiaSendInterface!!, object : MainRhapManager.MainRhapManagerListener {
            override fun sendRHAPPacket(packet: ByteArray, isOverWritable: Boolean, handler: RhapHandlerInterface): Boolean {
                return presenter.service?.sendRHAPPacket(packet, isOverWritable).orFalse()
            }

            override fun onBatteryLevels(leftBudLevel: Int, rightBudLevel: Int) {
                Timber.d("ScanningActivity onBatteryLevels left %d, right %d", leftBudLevel, rightBudLevel)
            }

            override fun onGetBatteryLevel(batteryLevel: Int) {
                Tracking.logException(message = "ScanningActivity onGetBatteryLevel left $batteryLevel")
            }

            override fun onMasterSlaveStatus(leftBudStatus: Int, rightBudStatus: Int) {}

            override fun onAutoPlayStatus(autoPlayStatus: Int) {}

            override fun onAutoPauseStatus(autoPauseStatus: Int) {}

            override fun onGamingStatus(gamingStatus: Int) {}

            override fun onCinemaStatus(cinemaStatus: Int) {}

            override fun onSmartAssistantStatus(smartAssistantStatus: Int) {}

            override fun onChargerConnected(status: Boolean) {
            }

            override fun onSerialNumber(serialNumber: String) {
            }

            override fun onFeatureSupported(feature: Int) {
            }

            override fun onFeaturesDiscovered() {
            }

            override fun onFirmwareVersion(version: String) {
            }

            override fun onGetAPIVersion(version1: Int, version2: Int, version3: Int) {
            }

            override fun onAutoTimerStatus(timerSetting: Int) {
            }

            override fun onVoicePromptLanguage(language: Int) {
            }

            override fun onGetLedControl(enabled: Boolean) {
            }

            override fun onInformationNotSupported(notSupported: Int) {
            }

            override fun onGetRSSILevel(rssi: Int) {
            }
        })
    }

    /**
     * Outcome handlers exposed to the base class: the positive one goes to onBluetoothEnabled.
     */
    override val callbackPositive: (() -> Unit)
        get() = ::onBluetoothEnabled

    /**
     * The negative outcome leaves for onboarding through onNoBluetooth.
     */
    override val callbackNegative: (() -> Unit)
        get() = ::onNoBluetooth

    private fun onNoBluetooth() {
        // Finishing afterwards keeps back navigation from returning to a screen that cannot scan.
        startActivityEnterFromLeft(OnboardingActivity::class.java)
        finish()
    }

    private val restartAnimationListener = object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            this@ScanningActivity.startAnimation()
        }
    }

    override fun startAnimation() {
        // Does nothing when there is no manual refresh, no classic device is connected and debug
        // is off.
        when {
            (!manualRefresh && DeviceData.currentlyConnectedDevices.isEmpty() && !manualDebug) -> {
            }
            else -> {
                val scanningAnim = findViewById<LottieAnimationView>(R.id.scanning_circle_anim)
                // A hidden animation is faded in over 250 ms before playback starts.
                if (scanningAnim.alpha == 0f) {
                    Utils.handleViewForegroundFade(false, 1f, 0f, 250L, scanningAnim)
                }

                scanningAnim.run {
                    // Loops forever and restarts through startAnimation when an end is reported;
                    // playAnimation runs only if it is not already running.
                    repeatCount = LottieDrawable.INFINITE
                    setLayerType(View.LAYER_TYPE_HARDWARE, null)
                    // one restart listener, however often this runs (each call used to add another)
                    removeAnimatorListener(restartAnimationListener)
                    addAnimatorListener(restartAnimationListener)

                    if (!isAnimating) {
                        playAnimation()
                    }
                }
            }
        }
    }

    override fun pauseScanningAnim() {
        findViewById<LottieAnimationView>(R.id.scanning_circle_anim).pauseAnimation()
    }

    override fun clearDevices() {
        devicesAdapter.resetAdapter()
    }

    override fun hasPermissions(): Boolean {
        // orTrue treats a null adapter state as enabled, so the enable dialog is skipped.
        // Bluetooth is checked before location, and each request returns false so the caller can
        // retry after the user acts.
        if (!btAdapter.isEnabled().orTrue()) {
            requestBluetoothEnable()
            return false
        } else if (!hasLocationPermissions()) {
            requestLocationPermission()
            return false
        }
        return true
    }

    override fun getBluetoothAdapter(): BluetoothAdapter? {
        return btAdapter
    }

    override fun addDevice(device: BluetoothDevice, prodId: String, hashString: String, rssi: Int, isMockDevice: Boolean): Boolean {
        // The scan results are filtered first, so the counts that handleLayoutChanges reads
        // exclude entries the filter drops. Returns true in every case.
        ScanningManager.filterCurrentScanResults()
        Timber.d("ScanningDevice addDevice")
        devicesAdapter.add(device, prodId, hashString, rssi, isMockDevice)
        handleLayoutChanges()
        return true
    }

    override fun removeVirtualDevices() {
        devicesAdapter.removeVirtualDevices()
    }

    override fun contains(macAddress: String): Boolean {
        return devicesAdapter.contains(macAddress)
    }

    override fun showHowToConnectFragment() {
        // Skips the fragment transaction on a finishing or destroyed activity.
        if (!isFinishing && !isDestroyed && isAdapterEmpty) {
            setHowToConnectFragment()
        }
    }

    override fun setHowToConnectFragment() {
        // The fragment is created once and reused; commitAllowingStateLoss lets the replace go
        // through even after state has been saved.
        if (howToConnectFragment == null) {
            howToConnectFragment = HowToConnectFragment.newInstance()
        }
        howToConnectFragment?.let {
            supportFragmentManager.beginTransaction()
                    .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                    .replace(findViewById<FrameLayout>(R.id.scanning_fragment_container).id, it)
                    .commitAllowingStateLoss()
        }
        findViewById<FrameLayout>(R.id.scanning_fragment_container).show()
    }

    override fun connectToCurrentlySavedMacAddress() {
        // Closes the legacy dialog first so it does not cover the connection. Outside debug mode
        // it then reselects the saved MAC address, using an empty string when none is stored.
        if (legacyDialog?.isShowing.orFalse()) {
            legacyDialog?.dismiss()
        }

        if (!manualDebug) {
            devicesAdapter.findAndSelectProduct(DeviceData.macAddress ?: "")
        }
    }

    private fun legacyProductUI() {
        if (!isFinishing && !isDestroyed) {
            // The dialog is built once and reused. {PRODUCT} in the body is replaced with
            // DeviceData.legacyProductName, and the more-info button tracks the choice before
            // opening the FAQ.
            if (legacyDialog == null) {
                legacyDialog = RHADialog(this).setDialogTitle(getString(R.string.legacy_product_title))
                        .setTextBody(getString(R.string.legacy_product_body).replace("{PRODUCT}", DeviceData.legacyProductName, false))
                        .setPositiveButton(getString(R.string.button_ok)) { LegacyPromptDismissAction() }
                        .setNegativeButton(getString(R.string.legacy_product_negative)) {
                            Tracking.trackUserSelection("LEGACY_PROMPT_SELECTION", "LEGACY_PROMPT_MORE_INFO")
                            startActivityEnterFromRight(Intent(this, FAQActivity::class.java))
                        }
                        .setDismissable(true)
            }

            // Shown and tracked only when it is not already showing, so repeated calls do not
            // stack dialogs or double-count.
            if (!legacyDialog?.isShowing.orFalse()) {
                Tracking.trackUserSelection("LEGACY_PROMPT_SHOWN", "LEGACY_PROMPT_SHOWN")
                legacyDialog?.show()
            }
        }
    }

    override fun onItemSelected(device: BluetoothDevice, prodId: String, isMockDevice: Boolean) {
        initLayout()
        // hide items
        findViewById<ConstraintLayout>(R.id.scanning_recycler_fade_layout).alpha = 0f
        // Setting SINGLE_DEVICE and isConnecting keeps handleLayoutChanges from swapping in the
        // list or no-devices layout while this device connects.
        currentScanningState = CurrentScanningState.SINGLE_DEVICE

        isConnecting = true
        updateIcon(true)

        // show searching text
        val textView = findViewById<TextView>(R.id.scanning_searching_text)
        textView.show()
        textView.text = textView.resources.getString(R.string.connecting_device)

        // The rest of the connection is handed to ScanningManager, which later calls one of the
        // start*HomescreenActivity methods.
        scanningPresenter.onItemSelected(device, prodId, isMockDevice)
    }

    override fun startBellHomescreenActivity(address: String, prodId: String, deviceName: String, isMockDevice: Boolean) {
        // Earbud models pass both master/slave and battery handlers; Bell uses GaiaV3Vendor.
        startHomeScreenActivity(address, prodId, deviceName, BellHomeScreenActivity::class.java,
            ::requestMasterSlaveStatus, ::receiveMasterSlaveStatus,
            ::requestEarbudBatteryLevels, ::receiveEarbudBatteryLevels,
            R.layout.activity_home_screen_earbud, GaiaV3Vendor(), isMockDevice
        )
    }

    override fun startMaxwellHomescreenActivity(address: String, prodId: String, deviceName: String, isMockDevice: Boolean) {
        // Same earbud handlers as Bell, but with RhapVendor as the protocol.
        startHomeScreenActivity(address, prodId, deviceName, MaxwellHomeScreenActivity::class.java,
            ::requestMasterSlaveStatus, ::receiveMasterSlaveStatus,
            ::requestEarbudBatteryLevels, ::receiveEarbudBatteryLevels,
            R.layout.activity_home_screen_earbud, RhapVendor(), isMockDevice
        )
    }

    override fun startKelvinHomescreenActivity(address: String, prodId: String, deviceName: String, isMockDevice: Boolean) {
        // Kelvin uses the overload without master/slave handlers; its battery arrives through
        // onReceiveGattMessage.
        startHomeScreenActivity(address, prodId, deviceName, KelvinHomeScreenActivity::class.java,
            ::requestHeadphoneBatteryLevel, ::receiveHeadphoneBatteryLevel,
            R.layout.activity_home_screen_kelvin, GaiaV2Vendor(), isMockDevice
        )
    }

    private fun startHomeScreenActivity(address: String, prodId: String, deviceName: String, activity: Class<out Activity>,
                                        requestMasterSlaveStatus: () -> Unit, receiveMasterSlaveStatus: ((RhapPacket) -> Unit)?,
                                        requestBatteries: () -> Unit, receiveBatteries: ((RhapPacket) -> Unit),
                                        resLayoutId: Int, protocolInterface: ProtocolInterface, isMockDevice: Boolean) {
        // Stores the master/slave handlers for onRhapReady and onReceiveRhapMessage, then
        // delegates to the common overload.
        DeviceData.requestMasterSlave = requestMasterSlaveStatus
        DeviceData.receiveMasterSlave = receiveMasterSlaveStatus

        startHomeScreenActivity(address, prodId, deviceName, activity, requestBatteries, receiveBatteries, resLayoutId, protocolInterface, isMockDevice)
    }

    private fun startHomeScreenActivity(address: String, prodId: String, deviceName: String, activity: Class<out Activity>,
                                        requestBatteries: () -> Unit, receiveBatteries: ((RhapPacket) -> Unit),
                                        resLayoutId: Int, protocolInterface: ProtocolInterface, isMockDevice: Boolean) {

        findViewById<ConstraintLayout>(R.id.scanning_recycler_fade_layout).alpha = 0f

        Timber.d("Launching homescreen %s", deviceName)

        // Requests the app manifest again before the home screen opens.
        DownloadHelper.getAppManifestJson()

        // The home screen reads these extras: device address, product id, display name and a
        // connected flag that is always true.
        val intent = Intent(this, activity).apply {
            putExtra("bluetooth device", address)
            putExtra("rha product id", prodId)
            putExtra("device_name", deviceName)
            putExtra("device_connected", true)
        }

        activityIntent = intent

        // DeviceData receives the per-model callbacks, layout and protocol. Commands.initCommands
        // runs after protocolInterface is set.
        DeviceData.requestBattery = requestBatteries
        DeviceData.receiveBattery = receiveBatteries
        DeviceData.homescreenLayoutId = resLayoutId
        DeviceData.isMockDevice = isMockDevice
        DeviceData.protocolInterface = protocolInterface
        Commands.initCommands()

        // Remembers whether the last chosen device was virtual, which drives the beta
        // virtual-device checks on resume.
        SharedPref.instance().setVirtualDevices(isMockDevice)

        // A virtual device gets a simulated battery reply after 2000 ms instead of a service. A
        // real device starts the service, removes the help fragment and arms the 15000 ms restart
        // timeout.
        if (isMockDevice) {
            Timeout(2000) {
                handleMockDeviceInit(prodId)
            }
        } else {
            presenter.startService()
            removeHowToConnectFragment()
            presenter.resetTimeout()
            connectionTimeout = Timeout(15000) {
                restart()
            }
        }
    }

    private fun handleMockDeviceInit(prodId: String) {
        DeviceData.initMockDeviceData(prodId)
        // Bell, Maxwell, Staffa and Stevenson use the earbud packet path; Kelvin and any unknown
        // product id use the headphone GATT path.
        when (prodId) {
            RhaDeviceType.DEVICE_BELL.prodId -> initMockEarbud()
            RhaDeviceType.DEVICE_KELVIN.prodId -> initMockHeadphone()
            RhaDeviceType.DEVICE_MAXWELL.prodId -> initMockEarbud()
            RhaDeviceType.DEVICE_STAFFA.prodId -> initMockEarbud()
            RhaDeviceType.DEVICE_STEVENSON.prodId -> initMockEarbud()
            else -> initMockHeadphone()
        }
    }

    // Simulates a completed battery level message from the gatt callback
    private fun initMockHeadphone() {
        // arg1 = 3 is the value onReceiveGattMessage treats as a battery reply, and obj is stored
        // as primaryBatteryLevel.
        val msg = Message()
        msg.apply {
            obj = 51
            arg1 = 3
        }
        onReceiveGattMessage(msg)
    }

    private fun initMockEarbud() {
        // Byte 0 is the status byte; bytes 1 and 2 are read as the primary and secondary levels by
        // receiveEarbudBatteryLevels, which then launches the home screen.
        val packet = MockRhapPacket().apply {
            setPayload(
                byteArrayOf(
                    0,
                    MockRhapPacket.PRIMARY_BATTERY_HEX_LEVEL,
                    MockRhapPacket.SECONDARY_BATTERY_HEX_LEVEL
                )
            )
        }
        receiveEarbudBatteryLevels(packet)
    }

    override fun updateDeviceInformation() {
        // Device information changes feed straight into the layout selection.
        handleLayoutChanges()
    }

    override fun handleMessageFromService(msg: Message) {
        // Messages are dropped between onStop and the next onResume.
        if (receiveMessages) {
            presenter.handleMessageFromService(msg)
        }
    }

    override fun onRhapReady() {
        Timber.d("Connecting: ScanningActivity:onGaiaReady")

        // The master/slave request is optional (null when no handler is stored) and runs before
        // the battery request.
        DeviceData.requestMasterSlave?.invoke()
        DeviceData.requestBattery.invoke()
    }

    override fun onReceiveRhapMessage(msg: Message) {
        Timber.d("Connecting: ScanningActivity:onReceiveGaiaMessage")

        (msg.obj as? ByteArray)?.let { data ->

            val castRHAPPacket = Utils.createPacketFromByteArray(data)
            castRHAPPacket?.let { packet ->
                if ((packet.commandId and 0x8000) == 0x8000) {
                    // Every accepted packet reaches mainGaiaHandler; battery and master/slave
                    // replies also go to the callbacks stored in DeviceData.
                    mainGaiaHandler?.onReceiveRHAPPacket(data)

                    if (packet.command == Commands.COMMAND_READ_BATTERY_LEVELS) {
                        DeviceData.receiveBattery.invoke(packet)
                    } else if (packet.command == Commands.COMMAND_READ_MASTER_SLAVE_STATUS) {
                        DeviceData.receiveMasterSlave?.invoke(packet)
                    }
                }
            } ?: run {
                // Bytes that do not parse into a packet are reported as a hard error.
                Tracking.logException(message = "Connecting: onReceiveGaiaMessage Received a null packet ")
                RhaError.handleError("Ble.Received packet is null", RhaError.ErrorType.HARD, 0)
            }
        } ?: run {
            Tracking.logException(message = "ScanningActivity onReceiveGaiaMessage data is null or empty")
            return
        }
    }

    private fun requestHeadphoneBatteryLevel() {
        // The reply comes back through onReceiveGattMessage, not as a packet.
        presenter.service?.requestBatteryLevel()
    }

    private fun receiveHeadphoneBatteryLevel(packet: RhapPacket) {
        // The headphone's battery levels are received from the gatt callback so do nothing here.
    }

    private fun requestEarbudBatteryLevels() {
        Timber.d("Connecting: requestEarbudBatteryLevels")

        // Both the handler and the bound service are needed to send the request; without either,
        // it is skipped with a log.
        if (mainGaiaHandler == null) {
            Timber.d("Connecting: requestBatteryLevels() mainGaiaHandler is null")
            return
        }

        if (presenter.service == null) {
            Timber.d("Connecting: requestBatteryLevels() mService is null")
            return
        }

        Timber.d("Connecting: requestBatteryLevels() requesting battery levels")
        mainGaiaHandler?.getBatteryLevels()
    }

    override fun onReceiveGattMessage(msg: Message) {
        Timber.d("Connecting: onReceiveGattMessage")

        // Only arg1 == 3 is acted on. The first such message stores the level, stops scanning,
        // cancels the connection timeout and launches the prepared intent once.
        if (msg.arg1 == 3) {
            DeviceData.primaryBatteryLevel = msg.obj as Int
            activityIntent?.let {
                ScanningManager.stopScan()
                connectionTimeout?.cancel()
                findViewById<TextView>(R.id.scanning_searching_text).text = getString(R.string.locating_device)
                startActivityEnterFromRight(it)
                activityIntent = null
            } ?: Timber.d("Connecting: onReceiveGattMessage activityIntent is null")
        } else {
            Timber.d("Connecting: onReceiveGattMessage msg.arg1 %d", msg.arg1)
        }
    }

    private fun receiveEarbudBatteryLevels(packet: RhapPacket) {
        Timber.d("Connecting: receiveEarbudBatteryLevels")

        // Example: payload [0, 80, 75] stores primary 80 and secondary 75 and launches the home
        // screen if an intent is pending. A payload of two bytes or fewer raises a hard error and
        // launches nothing.
        val payload = packet.payload

        if (payload.size >= 3) {
            DeviceData.primaryBatteryLevel = payload[1].toInt()
            DeviceData.secondaryBatteryLevel = payload[2].toInt()

            activityIntent?.let {
                ScanningManager.stopScan()
                connectionTimeout?.cancel()
                startActivityEnterFromRight(it)
                activityIntent = null
            }
        } else {
            Tracking.logException(TAG, "receiveEarbudBatteryLevels incorrect payload size of " + payload.size)
            RhaError.handleError("App.Invalid payload size", RhaError.ErrorType.HARD, 0)
        }
    }

    private fun requestMasterSlaveStatus() {
        Timber.d("Connecting: requestMasterSlaveStatus()")

        if (mainGaiaHandler == null) {
            Timber.d("Connecting: requestMasterSlaveStatus() mainGaiaHandler is null")
            return
        }

        if (presenter.service == null) {
            Timber.d("Connecting: requestMasterSlaveStatus() mService is null")
            return
        }

        Timber.d("Connecting: requestMasterSlaveStatus() requesting master slave status")
        mainGaiaHandler?.getMasterSlaveStatus()
    }

    private fun receiveMasterSlaveStatus(packet: RhapPacket) {
        Timber.d("Connecting: receiveMasterSlaveStatus()")

        val payload = packet.payload
        // Example: payload [0, 1, 0] gives leftBudMaster true, rightBudMaster false and
        // slaveBudConnected true; [0, 1, 2] gives slaveBudConnected false.
        if (payload.size >= 3) {

            //Byte 0: Status success code (0x0 == Success)
            // This is extracted from the packet

            //Byte 1: Left bud status
            val leftBudStatus = payload[1].toInt()

            //Byte 2: Right bud status
            val rightBudStatus = payload[2].toInt()

            DeviceData.isLeftBudMaster = leftBudStatus == 1
            DeviceData.isRightBudMaster = rightBudStatus == 1
            DeviceData.isSlaveBudConnected = leftBudStatus == 0 || rightBudStatus == 0
        } else {
            Tracking.logException(TAG, "receiveMasterSlaveStatus incorrect payload size of " + payload.size)
            RhaError.handleError("App.Invalid payload size", RhaError.ErrorType.HARD, 0)
        }
    }

    override fun onDeviceFound(device: BluetoothDevice?) {
        Timber.d("onDeviceFound ${device?.name.orEmpty()}")
    }

    override fun onBluetoothConnected() {
    }

    override fun onBluetoothDisconnected() {
        Timber.d("ScanningActivity::onBluetoothDisconnected")
        // Retries only while resumed, with a classic device connected and a saved MAC address that
        // has a row in the list.
        if (customIsPaused.not()) {
            if (!DeviceData.currentlyConnectedDevices.isEmpty() && !DeviceData.macAddress.isNullOrBlank()) {
                if (devicesAdapter.contains(DeviceData.macAddress ?: "")) {
                    Timber.d("Retrying connection")
                    devicesAdapter.findAndSelectProduct(DeviceData.macAddress ?: "")
                }
            }
        }
    }

    private var locationDialog: RHADialog? = null
    private var locationDialogVisible = false
    override fun locationStateChanged() {
        // The flag keeps at most one dialog at a time. Settings and cancel both clear it, and
        // cancel also returns to onboarding. When location comes back on, an open dialog is
        // dismissed.
        if (PermissionsManager.checkIfDeviceHasLocationEnabled(getSystemService(LOCATION_SERVICE) as LocationManager).not()) {
            if (locationDialogVisible.not()) {
                locationDialogVisible = true
                val dialog = RHADialog(this)
                locationDialog = dialog
                dialog.setDialogTitle(getString(R.string.location_dialog_title))
                    ?.setTextBody(getString(R.string.location_permission_prompt_body))
                    ?.setPositiveButton(getString(R.string.settings_button)) {
                        locationDialogVisible = false
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }?.setNegativeButton(getString(R.string.cancel_button)) {
                        locationDialogVisible = false
                        startActivityEnterFromLeft(OnboardingActivity::class.java)
                        finish()
                    }
                    ?.setDismissable(false)
                    ?.show()
            }
        } else {
            if (locationDialogVisible) {
                locationDialogVisible = false
                locationDialog?.dismiss()
            }
        }
    }

    private var rhaGaiaSendInterface: RHARhapSendInterface? = null
    private var mainGaiaHandler: MainRhapHandler? = null

    private var isConnecting = false

    @Subscribe
    fun onEventMainThread(event: ClassicConnectionEvent) {
        // Ignored until start-up has finished. With no classic device, the layout is recomputed.
        // Otherwise a new scan starts and the results are filtered before the layout is
        // recomputed.
        if (hasStartupAnimationCompleted) {
            if (DeviceData.currentlyConnectedDevices.isEmpty()) {
                Timber.d("No classic device connected")
                handleLayoutChanges()
            } else {
                Timber.d("1 or more classic devices connected")
                presenter.startScan(true)
                ScanningManager.filterCurrentScanResults()
                handleLayoutChanges()
            }
        }
    }

    private var customIsPaused = false
    private var howToConnectFragment: HowToConnectFragment? = null

    fun removeHowToConnectFragment() {
        // The fragment instance is kept so that setHowToConnectFragment can reuse it; only the
        // container is hidden.
        if (howToConnectFragment != null) {
            supportFragmentManager.beginTransaction().remove(howToConnectFragment!!).commitAllowingStateLoss()
        }

        findViewById<FrameLayout>(R.id.scanning_fragment_container).gone()
    }

    private fun launchSettings() {
        startActivityEnterFromRight(NoConnectionHelpActivity::class.java)
    }

    private fun requestBluetoothEnable() {
        displayBluetoothEnableDialog()
    }

    private fun requestLocationPermission() {
        // Fine location is the permission hasLocationPermissions checks, so granting it lets the
        // next hasPermissions call pass.
        requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 2)
        Timber.d("Requested user enable Location. Try starting the scan again.")
    }

    private fun hasLocationPermissions(): Boolean {
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private var legacyDialog: RHADialog? = null

    private fun registerReceiver() {
        // Registering can throw IllegalArgumentException; the exception is logged rather than
        // thrown, so resume continues.
        try {
            val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
            registerReceiver(discoveryReceiver, filter)
        } catch (e: IllegalArgumentException) {
            Tracking.logException(message = e.message ?: "")
        }
    }

    private fun unregisterReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is logged so pause continues.
            unregisterReceiver(discoveryReceiver)
        } catch (e: IllegalArgumentException) {
            Tracking.logException(message = e.message ?: "")
        }
    }

    /**
     * Supplies the presenter used for service, timeout and message calls, separate from the
     * ScanningManager contract presenter.
     */
    override fun createPresenter(): ScanningPresenter {
        return ScanningPresenter()
    }

    /**
     * The layout last chosen; handleLayoutChanges compares against it to avoid reapplying the same
     * layout.
     */
    private enum class CurrentScanningState {
        NO_DEVICES,
        SINGLE_DEVICE,
        MULTIPLE_DEVICES
    }

    /**
     * Routes handler packets through the bound service, returning false when none is bound.
     */
    private inner class RHARhapSendInterface : RhapSendInterface {
        override fun sendRHAPPacket(packet: ByteArray, isOverWritable: Boolean, handler: RhapHandlerInterface): Boolean {
            return presenter.service?.sendRHAPPacket(packet, isOverWritable).orFalse()
        }

        override fun onRhapPacketTimeout(data: ByteArray) {
            // Timeouts are ignored while finishing; otherwise the timed-out bytes are only logged
            // as hex.
            if (isFinishing) {
                return
            }
            Timber.d("ScanningActivity onRhapPacketTimeout disconnecting as packet has timed out " + ByteArrayUtils.byteArrayToHexString(data))
        }
    }
}
