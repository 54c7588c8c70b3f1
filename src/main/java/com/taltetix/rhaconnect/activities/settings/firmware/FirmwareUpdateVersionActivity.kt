/*
 * Drives the firmware update screen from start to finish. It picks an app-update, download,
 * battery-check or upgrade fragment, starts the firmware download and tracks it through EventBus
 * events, then hands the cached file to the presenter to flash the device. Upgrade progress
 * becomes a progress bar, a percentage and a minutes-left estimate. Outgoing device packets pass
 * through sendRHAPPacket into the presenter's queue and the bound service, while MainRhapHandler
 * callbacks put battery and charger state into DeviceData. Shared flags decide which prompts
 * appear, whether packet timeouts escalate and whether progress still reaches the UI, and a
 * network callback keeps the connectivity flags current during downloads.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.ServiceActivity
import com.taltetix.rhaconnect.activities.contracts.FirmwareUpdateVersionContract
import com.taltetix.rhaconnect.activities.presenters.FirmwareUpdateVersionPresenter
import com.taltetix.rhaconnect.activities.settings.AppUpdateFragment
import com.taltetix.rhaconnect.controls.RHADialog
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.MainRhapManager
import com.taltetix.rhaconnect.rhap.handlers.MainRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.RhapSendInterface
import com.taltetix.rhaconnect.services.RhaGattBleService
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.Product
import com.taltetix.rhaconnect.utils.RhaPacket
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.deleteCache
import com.taltetix.rhaconnect.utils.doesCachedFileExist
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.getCachedFile
import com.taltetix.rhaconnect.utils.gone
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.orZero
import com.taltetix.rhaconnect.utils.show
import com.taltetix.rhaconnect.utils.then
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber
import kotlin.experimental.and
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Acts as the view for its presenter and also as the RHAP listener and packet sender, so
 * MainRhapHandler both reports device state to it and routes outgoing packets through its
 * sendRHAPPacket.
 */
class FirmwareUpdateVersionActivity :
    ServiceActivity<FirmwareUpdateVersionContract.View, FirmwareUpdateVersionPresenter>(),
    FirmwareUpdateVersionContract.View, MainRhapManager.MainRhapManagerListener, RhapSendInterface,
    FirmwareBatteryFragmentInterface, FirmwareUpdateFragmentInterface {
    /**
     * These fragment instances are created once and reused; every isAdded check in the class
     * compares against these exact objects, and that is how the current step of the flow is known.
     */
    private var appUpdateFragment = AppUpdateFragment.newInstance()
    private var firmwareBatteryFragment = FirmwareBatteryFragment.newInstance()
    /**
     * Created in onServiceConnected; until then requestBatteryLevels returns early and no battery
     * data arrives.
     */
    private var mainGaiaHandler: MainRhapHandler? = null
    /**
     * SystemClock.elapsedRealtime value of the last whole-percent progress step, used to time the
     * next step for the minutes-left estimate.
     */
    private var upgradeStartTime: Long = 0
    /**
     * Minutes left as shown in the progress text, never above DEFAULT_UPDATE_TIME_REMAINING.
     */
    private var timeRemaining = DEFAULT_UPDATE_TIME_REMAINING
    /**
     * Last whole-number progress for which the estimate was computed; a value of 0 also forces the
     * check on every update.
     */
    private var lastProgress = 0
    /**
     * Set only once the user confirms stopping the upgrade; after that updateUploadUI ignores
     * every call and back presses do nothing.
     */
    private var isUpgradeUserCancelled = false

    /**
     * True while a download runs or an update has been confirmed; it stops packet timeouts from
     * escalating, makes the cancel button open the cancel prompt instead of going back, and
     * enables the connectivity retry.
     */
    private var isDownloadingOrUpdating = false
    /**
     * Set when the cancel prompt pauses the download, so a regained connection does not schedule
     * the retry.
     */
    internal var isDownloadPaused = false

    /**
     * Marks that the user left for the battery optimisation settings, so onResume can reopen the
     * start prompt once on return.
     */
    private var isInSettingsForBatteryOptimisation = false
    /**
     * Set by the stop prompt, the error prompt or the isUpgradeCancelled callback; it stops
     * progress updates and stops back or cross from asking again.
     */
    private var isUpgradeCancelled = false
    /**
     * Upgrade progress as a percentage, already divided by the protocol's OTA multiplication
     * factor.
     */
    internal var currentProgress = 0.0
    override var mockTimer: CountDownTimer? = null
    /**
     * Non-null only while the artificial progress phase runs; the null check in updateProgress
     * relies on it being reset to null after each cancel.
     */
    internal var artificialTimer: CountDownTimer? = null

    internal var firmwareDownloadFragment = FirmwareDownloadFragment.newInstance()
    internal var firmwareUpgradeFragment = FirmwareUpgradeFragment.newInstance()

    private var snackbar: Snackbar? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Both flags are written by handleDeviceWifiChange from whichever network callback fired last.
     */
    var isUserOnWifi = false
    var hasUserGotConnection = false
    /**
     * Set in setProductInfo from the manifest entry matching the device's product name;
     * getFileSize reads its firmware size.
     */
    var productInfo: Product? = null

    /**
     * Held so that dismissLostConnectionPrompt can close the dialog opened by
     * showLostConnectionPrompt.
     */
    override var lostConnectionPrompt: RHADialog? = null

    /**
     * Branch order matters: the first attached fragment wins, and any other state, including the
     * upgrade step, falls through to the app update label, though displayUpgrade hides this button
     * during the upgrade.
     */
    override fun setGeneralButtonText() {
        val text = when {
            firmwareDownloadFragment.isAdded -> getString(R.string.update_download_button)
            appUpdateFragment.isAdded -> getString(R.string.update_app_button)
            firmwareBatteryFragment.isAdded -> getString(R.string.update_start_update_button)
            else -> getString(R.string.update_app_button)
        }
        with(findViewById<TextView>(R.id.firmware_update_general_button)) {
            this.text = text
        }
    }

    /**
     * The title follows the attached fragment, checked in this order; before any fragment is
     * attached the update firmware title is used.
     */
    override fun setActivityTitle() {
        val text = when {
            firmwareDownloadFragment.isAdded || appUpdateFragment.isAdded -> getString(
                R.string.update_firmware_title
            )
            firmwareBatteryFragment.isAdded -> getString(R.string.update_title)
            firmwareUpgradeFragment.isAdded -> getString(R.string.updating_title)
            else -> getString(R.string.update_firmware_title)
        }
        setToolbarTitle(text)
    }

    /**
     * Returns an empty string when no product info was found for the device.
     */
    override fun getFileSize(): String {
        return productInfo?.firmwareSize ?: ""
    }

    /**
     * Views and click handlers are wired first, then setProductInfo, which may finish the
     * activity, then initFragment picks the first step, and the network callback is registered
     * last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityView(R.layout.activity_firmware_update)
        // Keeps the screen on for the whole download and upgrade.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        findViewById<RHAToolbar>(R.id.base_toolbar).setOnCrossClick {
            handleDismissClick()
        }

        // While an upgrade runs and has not been cancelled, back asks for confirmation instead of
        // leaving.
        findViewById<RHAToolbar>(R.id.base_toolbar).setOnBackClick {
            if (firmwareUpgradeFragment.isAdded && !isUpgradeCancelled) {
                showFirmwareStopUploadPrompt()
            } else {
                onBackPressed()
            }
        }

        findViewById<TextView>(R.id.firmware_update_download_cancel_button).setOnClickListener {
            handleCancelClick()
        }
        findViewById<TextView>(R.id.firmware_update_general_button).setOnClickListener {
            handleGeneralButtonClick()
        }
        // Runs before anything reads getFileSize, which depends on productInfo.
        setProductInfo()
        initFragment()
        checkIfDeviceUsingWifi()
    }

    override fun onStart() {
        super.onStart()
        // Registration lasts from onStart to onStop, so download events posted while the screen is
        // stopped are not delivered to the Subscribe handlers.
        EventBus.getDefault().register(this)
    }

    override fun onResume() {
        super.onResume()
        firebaseAnalytics()?.let { firebaseAnalytics ->
            firebaseAnalytics.setCurrentScreen(
                this,
                Tracking.getScreenName("UPDATE_FIRMWARE"),
                Tracking.getScreenName("UPDATE_FIRMWARE")
            )
        }
        // Title and battery levels are refreshed every time the screen returns; the battery
        // request does nothing until the service and handler exist.
        setActivityTitle()
        requestBatteryLevels()
        // Coming back from the battery optimisation settings reopens the start prompt once,
        // whatever the user changed there.
        if (isInSettingsForBatteryOptimisation) {
            isInSettingsForBatteryOptimisation = false
            showStartUpdatePrompt()
        }
    }

    override fun onPause() {
        super.onPause()
        // Upgrade mode is switched off when leaving the screen unless an upgrade is in progress;
        // with no service the condition is true but the ?. call is skipped.
        if (!presenter.service?.isUpgrading.orFalse()) {
            presenter.service?.enableUpgrade(false)
        }
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        networkCallback?.let {
            (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                ?.unregisterNetworkCallback(it)
        }
        networkCallback = null
        // Same rule as onPause, so destroying the screen mid-upgrade leaves upgrade mode on.
        if (!presenter.service?.isUpgrading.orFalse()) {
            presenter.service?.enableUpgrade(false)
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Only a non-zero start time is saved, and restore fills it in only when the presenter has
        // none, so a live value is never overwritten.
        if (presenter.startTime != 0L) {
            savedInstanceState.putLong("START_TIME", presenter.startTime)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (presenter.startTime == 0L && savedInstanceState.containsKey("START_TIME")) {
            presenter.startTime = savedInstanceState.getLong("START_TIME")
        }
    }

    override fun onBackPressed() {
        // Once the upgrade is cancelled and the user-cancel flag is set, back is ignored entirely.
        if (firmwareUpgradeFragment.isAdded && !isUpgradeCancelled) {
            showFirmwareStopUploadPrompt()
        } else if (!isUpgradeUserCancelled) {
            super.onBackPressed()
        }
    }

    /**
     * Creates the handler, passing this activity for both arguments, registers for its callbacks,
     * then asks for battery levels and charger and battery notifications so the battery step has
     * data.
     */
    override fun onServiceConnected() {
        Timber.d("onServiceConnected")

        mainGaiaHandler = MainRhapHandler(this, this)
        mainGaiaHandler?.addListener(this)

        requestBatteryLevels()

        mainGaiaHandler?.getChargerNotifications()
        presenter.service?.requestBatteryNotifications()
    }

    /**
     * The packet is first passed to the presenter, then its header byte is inspected. If the
     * service is bound, the packet is wrapped with its handler in an RhaPacket, queued with the
     * presenter, and then sent by the service, whose result is returned. Without a service nothing
     * is queued and false is returned.
     */
    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean {
        presenter.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
        // The offset is 0 for transport type 0, otherwise the elvis falls back to 4; the inspected
        // byte sits two past it, so index 2 needs at least 3 bytes and index 6 needs at least 7.
        var restOfPacket: Int =
            ((DeviceData.transportType == 0).then(0)) ?: 4
        if (packet.size >= restOfPacket + 3) {
            restOfPacket += 2
            // A set top bit marks a packet that came back from the device
            if ((packet[restOfPacket] and 0x80.toByte()) == 0x80.toByte()) {
                Tracking.logException(
                    null,
                    "Trying to send a packet that has been returned from device " +
                        ByteArrayUtils.byteArrayToHexString(
                            packet
                        )
                )
            }
        }

        return if (presenter.service != null) {
            val rhaPacket = RhaPacket(packet, rhapHandlerInterface)
            presenter.addPacketToGaiaQueue(rhaPacket)
            Timber.d("gaiaQueue add packet ${ByteArrayUtils.byteArrayToHexString(packet)}")
            presenter.service?.sendRHAPPacket(packet, isOverwritable).orFalse()
        } else {
            false
        }
    }

    override fun onReceiveRhapEvent(data: ByteArray) {
        mainGaiaHandler?.onReceiveRHAPPacket(data)
    }

    override fun onChargerConnected(isChargerConnected: Boolean) {
        Timber.d("isDeviceOnCharge")
        // Only stored in DeviceData; no view is refreshed here.
        DeviceData.isMasterOnCharge = isChargerConnected
    }

    /**
     * The remaining listener callbacks are not needed on this screen and are left empty.
     */
    override fun onAutoPlayStatus(isAutoPlayEnabled: Int) {}

    override fun onAutoPauseStatus(isAutoPauseEnabled: Int) {}

    override fun onAutoTimerStatus(autoOffTimer: Int) {}

    override fun onCinemaStatus(isCinemaModeEnabled: Int) {}

    override fun onSmartAssistantStatus(isSmartAssistantEnabled: Int) {}

    override fun onGamingStatus(isGamingModeEnabled: Int) {}

    override fun onVoicePromptLanguage(language: Int) {}

    override fun onGetLedControl(isEnabled: Boolean) {}

    override fun onSerialNumber(serialNumber: String) {}

    override fun onFirmwareVersion(firmwareVersion: String) {}

    override fun onFeatureSupported(featureID: Int) {}

    override fun onFeaturesDiscovered() {}

    override fun onInformationNotSupported(rhapId: Int) {}

    override fun onGetBatteryLevel(battery: Int) {}

    /**
     * Both levels go into DeviceData, where doBudsHaveEnoughBattery reads them, and the battery
     * fragment is refreshed only if it is on screen.
     */
    override fun onBatteryLevels(battery0: Int, battery1: Int) {
        DeviceData.apply {
            primaryBatteryLevel = battery0
            secondaryBatteryLevel = battery1
        }

        if (firmwareBatteryFragment.isAdded) {
            firmwareBatteryFragment.notifyBatteryUpdate()
        }
    }

    override fun onGetRSSILevel(battery: Int) {}

    override fun onGetAPIVersion(major: Int, minor: Int, patch: Int) {}

    override fun onMasterSlaveStatus(status: Int, master: Int) {}

    /**
     * A timeout is ignored once the activity is finishing. A missing handler for the packet is
     * only logged. While a download or update is in progress handling stops there; otherwise the
     * timeout is logged and raised as a hard error with code 0.
     */
    override fun onRhapPacketTimeout(data: ByteArray) {
        if (isFinishing) return
        if (presenter.getRhapHandlerInterface(data) == null) {
            Tracking.logException(
                null,
                "onRhapPacketTimeout Failed to get rhapInterface for packet " +
                    ByteArrayUtils.byteArrayToHexString(
                        data
                    )
            )
        }

        if (isDownloadingOrUpdating) return
        Tracking.logException(
            null,
            "onRhapPacketTimeout disconnecting as packet has timed out " + ByteArrayUtils.byteArrayToHexString(data)
        )
        RhaError.handleError(
            ("App.Packet timeout " + ByteArrayUtils.byteArrayToHexString(data)),
            RhaError.ErrorType.HARD,
            0
        )
    }

    /**
     * Runs after a successful upgrade. The cached firmware file is deleted, so initFragment will
     * show the download step next time. Device data is then cleared, the artificial timer is
     * stopped and the user is sent back to onboarding.
     */
    override fun completeUpgrade() {
        Timber.d("FirmwareUpgradeVersionActivity, completing upgrade")

        Tracking.trackUserSelection("FIRMWARE_SUCCESSFUL_INSTALL", "FIRMWARE_SUCCESSFUL_INSTALL")
        // Delete the firmware cache on successful FW install
        deleteCache(DownloadHelper.cachedFilePath)

        DeviceData.clearDeviceData()
        artificialTimer?.cancel()
        artificialTimer = null
        // Return to onboarding

        returnToOnboarding()
    }

    /**
     * The two bottom buttons are mutually exclusive: true shows the cancel button and hides the
     * general one, false does the reverse.
     */
    private fun shouldShowCancelButton(shouldShow: Boolean) {
        val button = findViewById<TextView>(R.id.firmware_update_general_button)

        if (!shouldShow) {
            button.show()
        } else {
            button.visibility = View.GONE
        }

        findViewById<TextView>(R.id.firmware_update_download_cancel_button)
            .apply {
                if (shouldShow) show() else visibility = View.GONE
            }
    }

    /**
     * initFragment() This function handles displaying the right fragment conditionally
     *  If the app needs updating first, it will display the app update fragment
     *  If the file is already downloaded, it will display battery level fragment
     *  Else, it will display the download fragment
     */
    private fun initFragment() {
        // The matching manifest entry's name is lowercased to prefix the cache file name; if no
        // entry matches, the prefix is empty.
        val productName = DownloadHelper.productManifest.productList.find {
            it.productName == (DeviceData.deviceType?.prodName ?: "")
        }?.productName?.lowercase() ?: ""

        DeviceData.handleFirmwareVersions()
        val latestFwVersion = DownloadHelper.getLatestFirmwareVersion(
            DeviceData.deviceType?.prodName ?: ""
        )

        // Example: a product named X with latest version 2.0.1 gives x-2.0.1.bin.
        DownloadHelper.cachedFilePath = "$productName-$latestFwVersion.bin"
        // Priority: a required app update comes first unless the enableTestSkipAppVersionCheck
        // flag is present, then an already cached file jumps straight to the battery check,
        // otherwise the download step is shown.
        if (DownloadHelper.shouldUpdateMinAppVersion() &&
            !DownloadHelper.getAppVersionFlags().contains("enableTestSkipAppVersionCheck").orFalse()
        ) {
            displayNewFragment(appUpdateFragment)
        } else if (doesCachedFileExist(DownloadHelper.cachedFilePath)) {
            displayNewFragment(firmwareBatteryFragment)
        } else {
            displayNewFragment(firmwareDownloadFragment)
            // The path stays cleared until onDownloadFileEvent sets it after a successful
            // download.
            DownloadHelper.cachedFilePath = ""
        }
    }

    /**
     * Returns the download step to idle: flags cleared, artificial timer stopped, download
     * cancelled through DownloadHelper, progress zeroed and hidden if the fragment is attached,
     * and the general button shown again.
     */
    private fun resetDownloadFragment() {
        isDownloadingOrUpdating = false
        isDownloadPaused = false
        artificialTimer?.cancel()
        artificialTimer = null
        DownloadHelper.cancelFirmwareFileDownload()
        if (firmwareDownloadFragment.isAdded) {
            firmwareDownloadFragment.updateDownloadProgress(0.0)
            firmwareDownloadFragment.shouldShowDownloadProgress(false)
        }
        shouldShowCancelButton(false)
    }

    /**
     * displayNewFragment() Display a new fragment in the firmware update container
     * @param fragment the fragment to show
     */
    private fun displayNewFragment(fragment: Fragment) {
        // commitAllowingStateLoss lets the swap happen even after the activity state has been
        // saved, for example from a callback while in the background; a change made then may not
        // survive a restore.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out)
            .replace(
                R.id.firmware_update_fragment_container,
                fragment
            ).commitAllowingStateLoss()
    }

    /**
     * Forwards only when the battery fragment is attached; otherwise the update is dropped.
     */
    override fun updateBatteryLevels() {
        if (firmwareBatteryFragment.isAdded) {
            firmwareBatteryFragment.notifyBatteryUpdate()
        }
    }

    override fun updateBudBatteryCells() {
        if (firmwareBatteryFragment.isAdded) {
            firmwareBatteryFragment.notifyOnChargeUpdate()
        }
    }

    /**
     * Lets callers of the view contract set the cancel flag that gates progress updates and back
     * handling.
     */
    override fun isUpgradeCancelled(isCancelled: Boolean) {
        isUpgradeCancelled = isCancelled
    }

    override fun resumeUpdateUI() {
        updateUploadUI(defaultUI = true)
    }

    /**
     * Ignored unless the upgrade fragment is attached and not cancelled. Example with a factor of
     * 2: progress 50 becomes 25 percent.
     */
    override fun updateProgress(progress: Double) {
        if (firmwareUpgradeFragment.isAdded && !isUpgradeCancelled) {
            when {
                progress < 100 -> {
                    // As this is a percentage of a percentage,
                    // we need to divide by the multiplication factor
                    currentProgress = progress / DeviceData.protocolInterface
                        .otaProgressMultiplicationFactor
                    // Progress from 99.5 up to just under 100 rounds to 100 and, on GAIA v3 OTA
                    // with no timer yet, starts the artificial phase; progress of 100 or more
                    // stops it in the other branch.
                    if (progress.roundToInt() == 100 &&
                        DeviceData.usesGaiaV3forOta() &&
                        artificialTimer == null
                    ) {
                        startArtificialProgressPhase()
                    }
                }
                else -> {
                    artificialTimer?.cancel()
                    artificialTimer = null // artificial progress phase cleanup
                }
            }
            // The UI is redrawn after either branch.
            updateUploadUI(defaultUI = true)
        }
    }

    // Estimated transfer time in milliseconds: two minutes per megabyte of firmware
    @Suppress("MagicNumber")
    private fun calculateSecondaryTransfer() = getFileSize()
        .replace("[^\\d.]".toRegex(), "").toDouble().div(1024).div(1024).times(2)
        .roundToLong().times(60).times(1000)

    /**
     * Starting up the artificial progress phase
     */
    private fun startArtificialProgressPhase() {
        // The size string is stripped to digits and dots before parsing. Example: 3145728 is 3 MB,
        // 6 minutes, 360000 ms; 1.3 MB gives 2.6, which rounds to 3 minutes, 180000 ms.
        val calculatedSecondaryTransferTime = calculateSecondaryTransfer()

        // The same duration is passed twice with a 500 ms tick; keeping the instance in
        // artificialTimer stops updateProgress from starting a second one.
        artificialTimer = ArtificialProgressTimer(
            this,
            calculatedSecondaryTransferTime,
            calculatedSecondaryTransferTime,
            500L
        ).apply {
            start()
        }
    }

    /**
     * Skipped once the upgrade fragment is gone or the user confirmed the stop. A non-default call
     * dims the device image and shows either the full replacement text or the paused template with
     * {CONDITION} filled in; with a blank condition and no replacement the body is left unchanged.
     * A default call restores the image and redraws progress.
     */
    override fun updateUploadUI(condition: String, fullBodyReplacement: String?, defaultUI: Boolean) {
        if (firmwareUpgradeFragment.isAdded && !isUpgradeUserCancelled) {
            if (!defaultUI) {
                firmwareUpgradeFragment.updateDeviceImage(false)
                if (condition.isNotBlank() || fullBodyReplacement != null) {
                    with(findViewById<TextView>(R.id.firmware_upload_body)) {
                        text = fullBodyReplacement ?: getString(
                            R.string.firmware_update_paused
                        ).replace("{CONDITION}", condition)
                    }
                }
            } else {
                firmwareUpgradeFragment.updateDeviceImage(true)
                updateProgressUI()
            }
        }
    }

    private fun updateProgressUI() {
        // The estimate is recomputed only when progress has risen by at least one whole percent
        // since the last step, or while nothing has been recorded yet.
        if (currentProgress.toInt() - lastProgress >= 1 || lastProgress == 0) {
            lastProgress = currentProgress.toInt()
            if (lastProgress >= 1) {
                // Estimate the minutes left from the time taken since the last update
                val elapsedSeconds = (SystemClock.elapsedRealtime() - upgradeStartTime) / 1000
                // The start mark is reset at every step, so elapsedSeconds covers only the latest
                // step.
                upgradeStartTime = SystemClock.elapsedRealtime()
                // Example: at 40 percent with 30 seconds since the previous step, (100 - 40) * 30
                // / 60 = 30 minutes, which the cap reduces to 25.
                timeRemaining = (100 - currentProgress.roundToInt()) * elapsedSeconds.toInt() / 60
                if (timeRemaining > DEFAULT_UPDATE_TIME_REMAINING) {
                    timeRemaining = DEFAULT_UPDATE_TIME_REMAINING
                }
            }
        }
        firmwareUpgradeFragment.updateUploadProgressBar(currentProgress.toInt())
        // Below 1 percent the starting text is shown, a rounded 100 shows the complete text, and
        // anything else shows the resumed text with percentage and minutes filled in.
        when {
            currentProgress.toInt() < 1 -> {
                firmwareUpgradeFragment.updateUploadBodyText(getString(R.string.firmware_update_starting))
            }
            currentProgress.roundToInt() == 100 -> {
                firmwareUpgradeFragment.updateUploadBodyText(getString(R.string.firmware_update_complete))
            }
            else -> {
                firmwareUpgradeFragment.updateUploadBodyText(
                    getString(R.string.firmware_update_resumed)
                        .replace("{PERCENTAGE}", currentProgress.roundToInt().toString())
                        .replace("{TIME}", timeRemaining.toString())
                )
            }
        }
    }

    /**
     * Called through the view contract; the presenter receives the cached file named by
     * cachedFilePath.
     */
    override fun startUpgrade() {
        // On GAIA v3 the secondary transfer time is calculated before the upgrade starts
        if (DeviceData.usesGaiaV3forOta()) {
            DeviceData.secondaryTransferTime = calculateSecondaryTransfer()
        }

        presenter.startUpgrade(getCachedFile(DownloadHelper.cachedFilePath))
    }

    /**
     * Proceeds only when a download handle exists. Since && binds tighter than ||, that means a
     * China build with its observer, or any rest-of-world reference. It then shows progress and
     * the cancel button and marks the flow busy; every progress event runs this again.
     */
    override fun handleCurrentDownload() {
        if (!(DownloadHelper.isAppChinaBuild() &&
                DownloadHelper.chinaFirmwareDownloadObserver != null ||
                DownloadHelper.restOfWorldFirmwareDownloadReference != null)
        ) return
        if (!firmwareDownloadFragment.isAdded) return
        firmwareDownloadFragment.shouldShowDownloadProgress(true)
        firmwareDownloadFragment.updateDownloadProgress(DownloadHelper.firmwareProgress.orZero())
        shouldShowCancelButton(true)
        isDownloadingOrUpdating = true
    }

    /**
     * Both bottom buttons are hidden for the whole upgrade, and the swap uses the same fade and
     * commit as displayNewFragment.
     */
    private fun displayUpgrade() {
        findViewById<TextView>(R.id.firmware_update_general_button).gone()
        findViewById<TextView>(R.id.firmware_update_download_cancel_button).gone()
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out)
            .replace(
                R.id.firmware_update_fragment_container,
                firmwareUpgradeFragment
            ).commitAllowingStateLoss()
    }

    /**
     * Locks the screen after a confirmed stop: the flag blocks UI updates and back presses, and
     * the toolbar icons are dimmed and given empty handlers.
     */
    private fun cancelFirmwareUpgradeDelay() {
        isUpgradeUserCancelled = true

        firmwareUpgradeFragment.updateDeviceImage(false)
        val crossImageView = findViewById<RHAToolbar>(R.id.base_toolbar)
            .findViewById<ImageView>(R.id.toolbar_main_cross)
        crossImageView.alpha = 0.4f
        val backImageView = findViewById<RHAToolbar>(R.id.base_toolbar)
            .findViewById<ImageView>(R.id.toolbar_main_back)
        backImageView.alpha = 0.4f

        findViewById<RHAToolbar>(R.id.base_toolbar).setOnBackClick(BackClickNoOp)
        findViewById<RHAToolbar>(R.id.base_toolbar).setOnCrossClick(CrossClickNoOp)

        val currentProgress = findViewById<ProgressBar>(R.id.firmware_upload_feature_update_progress)
        // The wait grows with the progress shown on the bar: at 15 percent it falls in the
        // up-to-20 band, giving 8000 ms; above 60 percent it is 25000 ms.
        val upgradeTimeout: Long = when {
            currentProgress.progress <= 5 -> 2000
            currentProgress.progress <= 10 -> 4000
            currentProgress.progress <= 20 -> 8000
            currentProgress.progress <= 40 -> 16000
            currentProgress.progress <= 60 -> 24000
            else -> 25000
        }

        // The same timeout is passed twice, with a 100 ms tick.
        CancellingCountdownTimer(
            this, upgradeTimeout, upgradeTimeout,
            100L
        ).start()
    }

    private fun showFirmwareStopUploadPrompt() {
        // No prompt is shown once the upgrade is already cancelled or the activity is going away.
        if (isFinishing || isDestroyed || isUpgradeCancelled) return
        // On confirm, the cancelling text is written before the cancel flags are set, because
        // updateUploadUI ignores every call once cancelFirmwareUpgradeDelay sets the user-cancel
        // flag.
        RHADialog(this).setDialogTitle(getString(R.string.upgrade_stop_firmware_upload_dialog_title))
            .setTextBody(getString(R.string.upgrade_stop_firmware_upload_dialog_text))
            .setPositiveButton(
                getString(R.string.stop_update_button),
                listener = {
                    Tracking.trackUserSelection(
                        "FIRMWARE_CANCELLED_INSTALL",
                        "FIRMWARE_CANCELLED_INSTALL"
                    )
                    updateUploadUI(fullBodyReplacement = getString(R.string.firmware_cancelling_text_body))
                    if (DeviceData.isMockDevice) {
                        // Mock devices only stop their timer; real devices ask the service to
                        // abort.
                        mockTimer?.cancel()
                    } else {
                        presenter.service?.abortUpgrade()
                    }
                    isUpgradeCancelled = true
                    cancelFirmwareUpgradeDelay()
                }
            )
            .setNegativeButton(
                getString(R.string.dismiss_button)
            ).setDismissable(false).show()
    }

    /**
     * Informational only; the single button has no listener.
     */
    override fun showUpgradeLowBatteryPrompt() {
        if (isFinishing || isDestroyed) return
        RHADialog(this).setDialogTitle(getString(R.string.upgrade_low_battery_dialog_title))
            .setTextBody(getString(R.string.upgrade_low_battery_dialog_text))
            .setSingleButton(
                resources.getString(R.string.button_ok)
            )
            .setDismissable(false)
            .show()
    }

    /**
     * The cancel flag stops further progress updates but does not block updateUploadUI, which
     * checks only the user-cancel flag, so the error body still shows; OK then leads back to the
     * home screen.
     */
    override fun showUpgradeErrorPrompt() {
        if (isFinishing || isDestroyed) return
        isUpgradeCancelled = true
        updateUploadUI(fullBodyReplacement = getString(R.string.upgrade_error_body))
        RHADialog(this).setDialogTitle(getString(R.string.upgrade_error_dialog_title))
            .setTextBody(getString(R.string.upgrade_error_dialog_text))
            .setSingleButton(
                resources.getString(R.string.button_ok),
                listener = {
                    returnToHomeScreen()
                }
            )
            .setDismissable(false)
            .show()
    }

    /**
     * Uses the condition form of updateUploadUI, so the body shows the paused template with the
     * disconnection text, and the dialog is stored for later dismissal.
     */
    override fun showLostConnectionPrompt() {
        if (isFinishing || isDestroyed) return
        updateUploadUI(condition = getString(R.string.upgrade_disconnection_body))
        lostConnectionPrompt = RHADialog(this)
            .setDialogTitle(getString(R.string.upgrade_lost_connection_dialog_title))
            .setTextBody(getString(R.string.upgrade_lost_connection_dialog_text))
            .setSingleButton(
                resources.getString(R.string.button_ok)
            )
            .setDismissable(false)
        lostConnectionPrompt?.show()
    }

    override fun dismissLostConnectionPrompt() {
        lostConnectionPrompt?.dismiss()
    }

    private fun showLowBatteryOrDisconnectedPrompt() {
        if (isFinishing || isDestroyed) return
        RHADialog(this).setDialogTitle(resources.getString(R.string.update_low_battery_or_disconnected_dialog_title))
            .setTextBody(resources.getString(R.string.update_low_battery_or_disconnected_dialog_text))
            .setSingleButton(
                resources.getString(R.string.button_ok)
            )
            .show()
    }

    /**
     * Settings opens the system battery optimisation list and sets the flag that makes onResume
     * show the start prompt; Continue goes straight to it.
     */
    private fun showBatteryOptimisationPrompt() {
        if (isFinishing || isDestroyed) return
        RHADialog(this).setTextBody(resources.getString(R.string.update_battery_optimisation_dialog_text))
            .setPositiveButton(
                resources.getString(R.string.settings_button),
                listener = {
                    isInSettingsForBatteryOptimisation = true
                    val intent = Intent()
                    intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                    startActivity(intent)
                }
            )
            .setNegativeButton(
                resources.getString(R.string.continue_button),
                listener = {
                    showStartUpdatePrompt()
                }
            ).show()
    }

    /**
     * Confirming marks the flow busy before handleUpdateClick, so packet timeouts no longer
     * escalate to a hard error.
     */
    private fun showStartUpdatePrompt() {
        if (isFinishing || isDestroyed) return
        RHADialog(this).setDialogTitle(resources.getString(R.string.update_begin_dialog_title))
            .setTextBody(resources.getString(R.string.update_begin_dialog_text))
            .setPositiveButton(
                resources.getString(R.string.update_begin_start),
                listener = {
                    isDownloadingOrUpdating = true
                    handleUpdateClick()
                }
            )
            .setNegativeButton(
                resources.getString(R.string.update_begin_cancel)
            ).show()
    }

    /**
     * OK stops the artificial timer and returns the download fragment to its idle look;
     * onDownloadFileEvent has already cleared the busy flag.
     */
    private fun showDownloadFailurePrompt() {
        if (isFinishing || isDestroyed) return
        RHADialog(this).setDialogTitle(resources.getString(R.string.update_download_error_prompt_title))
            .setTextBody(resources.getString(R.string.update_download_error_prompt_body))
            .setSingleButton(
                resources.getString(R.string.button_ok),
                listener = {
                    artificialTimer?.cancel()
                    artificialTimer = null
                    firmwareDownloadFragment.shouldShowDownloadProgress(false)
                    shouldShowCancelButton(false)
                }
            ).setDismissable(false)
            .show()
    }

    /**
     * The download is paused and flagged before the dialog appears; the positive button cancels it
     * through resetDownloadFragment, while the negative and dismiss handlers receive the activity
     * to act on.
     */
    private fun showCancelDownloadPrompt() {
        if (isFinishing || isDestroyed) return
        DownloadHelper.pauseFirmwareFileDownload()
        isDownloadPaused = true
        RHADialog(this).setDialogTitle(resources.getString(R.string.update_download_cancel_prompt_title))
            .setTextBody(resources.getString(R.string.update_download_cancel_prompt_body))
            .setNegativeButton(
                resources.getString(R.string.update_download_cancel_prompt_negative),
                listener = KeepDownloadingListener(this)
            )
            .setPositiveButton(
                resources.getString(R.string.update_download_cancel_prompt_positive),
                listener = {
                    resetDownloadFragment()
                }
            )
            .setDismissListener(CancelPromptDismissListener(this))
            .show()
    }

    private fun showNoConnectionPrompt() {
        if (isFinishing || isDestroyed) return
        RHADialog(this).setDialogTitle(resources.getString(R.string.update_download_no_connection_title))
            .setTextBody(resources.getString(R.string.update_download_no_connection_text)).setTitleMaxLines(2)
            .setSingleButton(
                resources.getString(R.string.button_ok)
            )
            .show()
    }

    /**
     * Both the OK button and any dismissal reset the download step.
     */
    internal fun showTimeOutDialog() {
        if (isFinishing || isDestroyed) return
        RHADialog(this).setDialogTitle(resources.getString(R.string.update_download_timeout_title))
            .setTextBody(resources.getString(R.string.update_download_timeout_text))
            .setSingleButton(
                resources.getString(R.string.button_ok),
                listener = {
                    resetDownloadFragment()
                }
            ).setDismissListener {
                -> resetDownloadFragment()
            }.show()
    }

    /**
     * The cross asks for confirmation during a live upgrade; otherwise it leaves for the home
     * screen.
     */
    private fun handleDismissClick() {
        if (firmwareUpgradeFragment.isAdded && !isUpgradeCancelled) {
            showFirmwareStopUploadPrompt()
        } else {
            returnToHomeScreen()
        }
    }

    /**
     * Only acts on the download step: a running download is paused behind a prompt, while an idle
     * one behaves like back.
     */
    private fun handleCancelClick() {
        if (!this.firmwareDownloadFragment.isAdded) {
            return
        }
        if (isDownloadingOrUpdating) {
            showCancelDownloadPrompt()
        } else {
            onBackPressed()
        }
    }

    /**
     * The app-update step acts only when DownloadHelper reports an app update is due; with no
     * known fragment attached, the download step is shown.
     */
    private fun handleGeneralButtonClick() {
        when {
            appUpdateFragment.isAdded -> {
                if (DownloadHelper.shouldUpdateAppVersion()) {
                    updateApp()
                }
            }
            firmwareDownloadFragment.isAdded -> {
                downloadFragmentGeneralClick()
            }
            firmwareBatteryFragment.isAdded -> {
                batteryFragmentGeneralClick()
            }
            else -> {
                supportFragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out)
                    .replace(
                        R.id.firmware_update_fragment_container,
                        this.firmwareDownloadFragment
                    ).commitAllowingStateLoss()
            }
        }
    }

    /**
     * A mock device goes straight to the upgrade screen. Otherwise the service enables upgrade
     * mode and debug logs, and for transport 0 it turns on RWCP when it is an RhaGattBleService
     * and sets the MTU to 64, all before the screen switches; with no service only an exception is
     * logged and the screen stays.
     */
    private fun handleUpdateClick() {
        if (DeviceData.isMockDevice) {
            displayUpgrade()
            return
        }
        presenter.service?.apply {
            enableUpgrade(true)
            enableDebugLogs(true)
            if (transport == 0) {
                (this as? RhaGattBleService)?.enableRWCP(true)
                presenter.setMTUSize(64)
            }
            displayUpgrade()
        } ?: Tracking.logException(null, "handleUpdateClick(): service is null")
    }

    /**
     * Without a connection only a prompt is shown. Otherwise the progress view and cancel button
     * appear and the flow is marked busy before DownloadHelper starts fetching; results come back
     * as EventBus events.
     */
    private fun downloadFragmentGeneralClick() {
        if (!hasUserGotConnection) {
            showNoConnectionPrompt()
            return
        }
        firmwareDownloadFragment.shouldShowDownloadProgress(true)
        shouldShowCancelButton(true)

        isDownloadingOrUpdating = true
        DownloadHelper.getLatestFirmwareFile(
            this,
            DeviceData.deviceType?.prodName ?: ""
        )
    }

    /**
     * Batteries must first pass doBudsHaveEnoughBattery. Earbuds with both buds connected get the
     * start prompt when the app already ignores battery optimisations, or the optimisation prompt
     * first otherwise. Other devices start at once. Earbuds missing a bud, and low batteries, get
     * the low battery or disconnected prompt.
     */
    private fun batteryFragmentGeneralClick() {
        if (doBudsHaveEnoughBattery()) {
            if (DeviceData.deviceType?.isDeviceEarbud().orFalse() &&
                DeviceData.isLeftBudConnected() &&
                DeviceData.isRightBudConnected()
            ) {
                if ((applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager)
                    ?.isIgnoringBatteryOptimizations(applicationContext.packageName).orFalse()
                ) {
                    showStartUpdatePrompt()
                } else {
                    showBatteryOptimisationPrompt()
                }
            } else if (!(DeviceData.deviceType?.isDeviceEarbud() == true)) {
                isDownloadingOrUpdating = true
                handleUpdateClick()
            } else {
                showLowBatteryOrDisconnectedPrompt()
            }
        } else {
            showLowBatteryOrDisconnectedPrompt()
        }
    }

    /**
     * Called when the firmware file download has finished
     * Shows the battery level fragment if the file downloaded successfully
     */
    @Subscribe
    @Suppress("UNUSED")
    fun onDownloadFileEvent(event: FirmwareDownloadFileEvent) {
        // Ignored unless the download step is showing.
        if (!firmwareDownloadFragment.isAdded) return

        val file = event.file
        val timedOut = event.timedOut

        // Cleared for both outcomes before the result is handled.
        isDownloadingOrUpdating = false

        if (file == null) {
            if (timedOut) {
                showTimeOutDialog()
            } else {
                showDownloadFailurePrompt()
            }
        } else {
            // Built from the lowercased product name, e.g. product X with latest version 2.0.1
            // gives x-2.0.1.bin; startUpgrade later reads this path.
            DownloadHelper.cachedFilePath =
                "${(DeviceData.deviceType?.prodName ?: "").lowercase()}-${DownloadHelper.getLatestFirmwareVersion(
                    DeviceData.deviceType?.prodName
                        ?: ""
                )}.bin"
            shouldShowCancelButton(false) // Hide download cancel button
            displayNewFragment(firmwareBatteryFragment)
            Tracking.trackUserSelection("FIRMWARE_DOWNLOADED", "FIRMWARE_DOWNLOADED")
        }
    }

    @Subscribe
    @Suppress("UNUSED")
    fun onDownloadProgressEvent(event: FirmwareDownloadProgressEvent) {
        // Each event reruns handleCurrentDownload, which shows the progress view and cancel button
        // again and marks the flow busy; then the event's value is shown, with orZero applied to a
        // null value.
        if (!firmwareDownloadFragment.isAdded) return
        val progress = event.progress
        if (firmwareDownloadFragment.isAdded) {
            handleCurrentDownload()
        }
        firmwareDownloadFragment.updateDownloadProgress(progress.orZero())
    }

    /**
     * With no manifest entry for the device's product name, the error is logged, finishActivity is
     * called and productInfo stays null.
     */
    private fun setProductInfo() {
        val product =
            DownloadHelper.productManifest.productList.find { it.productName == (DeviceData.deviceType?.prodName ?: "") }

        if (product != null) {
            productInfo = product
        } else {
            Tracking.logException(null, "Couldn't find product info for ${DeviceData.deviceType?.prodName ?: ""}")
            finishActivity()
        }
    }

    /**
     * One snackbar is created lazily and reused. On Wi-Fi it is dismissed; otherwise, if it is not
     * already showing, it is styled coral with white action text and shown for the long duration
     * with a close action.
     */
    fun handleNoWifiSnackbar() {
        if (isUserOnWifi) {
            snackbar?.dismiss()
            return
        } else if (!snackbar?.isShown.orFalse()) {
            if (snackbar == null) {
                snackbar = Snackbar.make(
                    findViewById(android.R.id.content),
                    getString(R.string.update_wifi_snackbar),
                    Snackbar.LENGTH_LONG
                )
            }
            snackbar?.apply {
                view.setBackgroundColor(
                    resources.getColor(
                        R.color.coral_pink,
                        null
                    )
                )
                setActionTextColor(resources.getColor(R.color.white, null))
                setAction(
                    getString(R.string.update_wifi_snackbar_close),
                    NoWifiSnackbarCloseListener(this)
                )
                show()
            }
        }
    }

    /**
     * The request covers networks with internet capability on cellular or Wi-Fi transport;
     * availability, loss and capability changes all go to handleDeviceWifiChange. With no
     * ConnectivityManager nothing is registered.
     */
    private fun checkIfDeviceUsingWifi() {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(), object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    runOnUiThread { handleDeviceWifiChange(network, connectivityManager) }
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    runOnUiThread { handleDeviceWifiChange(connectivityManager.activeNetwork ?: network, connectivityManager) }
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    networkCapabilities: NetworkCapabilities
                ) {
                    runOnUiThread { handleDeviceWifiChange(network, connectivityManager) }
                }
            }.also { networkCallback = it }
        )
    }

    /**
     * Both flags come from the capabilities of the network that triggered the callback (after a
     * loss, the active network if any), and become false when those cannot be read. During an
     * active download, a regained and unpaused connection schedules WifiChangeRetry, and the
     * fragment's info text follows the connection.
     * With a connection on the download step, the Wi-Fi snackbar is shown or dismissed.
     */
    private fun handleDeviceWifiChange(network: Network, connectivityManager: ConnectivityManager?) {
        isUserOnWifi = connectivityManager?.getNetworkCapabilities(network)?.hasTransport(
            NetworkCapabilities.TRANSPORT_WIFI
        ).orFalse()
        hasUserGotConnection = connectivityManager?.getNetworkCapabilities(network)?.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET
        ).orFalse()
        if (firmwareDownloadFragment.isAdded && isDownloadingOrUpdating) {
            if (hasUserGotConnection && !isDownloadPaused) {
                // Handle the regained connection after a three second delay
                Handler().postDelayed(WifiChangeRetry(this), 3000)
            }
            firmwareDownloadFragment.updateDownloadProgressInfoText(hasUserGotConnection)
        }
        if (!hasUserGotConnection) return
        if (firmwareDownloadFragment.isAdded) {
            handleNoWifiSnackbar()
        }
    }

    /**
     * Returns quietly until both the handler from onServiceConnected and the service exist, so a
     * call from onResume before binding does nothing.
     */
    private fun requestBatteryLevels() {
        if (mainGaiaHandler == null) {
            Timber.d("requestBatteryLevels() mainGaiaHandler is null")
            return
        }

        if (presenter.service == null) {
            Timber.d("requestBatteryLevels() presenter.getService() is null")
            return
        }

        Timber.d("requestBatteryLevels() requesting battery levels")

        mainGaiaHandler?.getBatteryLevels()
    }

    /**
     * Example: primary 60 and secondary 40 passes for a non-earbud but fails for earbuds; primary
     * 49 fails for every device.
     */
    private fun doBudsHaveEnoughBattery(): Boolean {
        return when {
            ((DeviceData.primaryBatteryLevel >= 50) &&
                (
                            // A device that is not an earbud only needs the primary battery
                            (DeviceData.deviceType?.isDeviceEarbud() != true) ||

                                    // Earbuds need the secondary battery charged above the minimum level too
                                    (DeviceData.secondaryBatteryLevel >= 50)
                            )
                    ) -> true
            else -> false
        }
    }

    override fun createPresenter(): FirmwareUpdateVersionPresenter {
        return FirmwareUpdateVersionPresenter()
    }

    companion object {
        /**
         * Upper bound, in minutes, on the time-left estimate, and its starting value.
         */
        const val DEFAULT_UPDATE_TIME_REMAINING = 25
    }
}
