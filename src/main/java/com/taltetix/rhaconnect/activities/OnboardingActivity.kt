/*
 * Runs the app's onboarding gate and hands off to ScanningActivity once location permission,
 * location services and Bluetooth are all available. Each check goes through PermissionsManager,
 * and initialFragment picks the first unmet step: firmware-update notice, welcome screen,
 * location, then Bluetooth. The presenter keeps a continue-clicked flag that onboardingProceed,
 * refreshFragmentCheck and the prompt handlers reset. currentFragment tells onResume and the
 * Bluetooth receiver callback which requirement to re-check. On the China build a privacy consent
 * dialog is shown first, and its text fragment can be opened and closed with back.
 */
package com.taltetix.rhaconnect.activities

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.contracts.OnboardingContract
import com.taltetix.rhaconnect.activities.presenters.OnboardingPresenter
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.activities.settings.firmware.FirmwareUpdateCompleteFragment
import com.taltetix.rhaconnect.application.RHAConnectApplication
import com.taltetix.rhaconnect.blescanning.ScanningManager
import com.taltetix.rhaconnect.controls.RHADialog
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.permissions.PermissionsManager
import com.taltetix.rhaconnect.receivers.BluetoothStateReceiver
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.orTrue
import timber.log.Timber

class OnboardingActivity : TransitionBaseActivity(), OnboardingContract.View, BluetoothStateReceiver.BroadcastReceiverListener {
    /**
     * Created lazily, so the presenter is only built on first use, after the activity exists; it
     * holds the continue-clicked flag used by startBluetoothListener.
     */
    private val presenter: OnboardingContract.Presenter by lazy { OnboardingPresenter(this) }
    /**
     * Assigned in onCreate and used by proceedToScanning, so scanning must not be reached on a
     * path where onCreate returned early.
     */
    private lateinit var scanningIntent: Intent
    /**
     * Built once in handleRequiredPrivacyPolicy and reused, so repeated calls show the same dialog
     * instead of stacking new ones.
     */
    internal var onboardingRequiredDialog: RHADialog? = null
    private var onboardingRequiredTextFragment: OnboardingRequiredTextFragment? = null
    /**
     * Guards requestDeviceLocation so repeated requests cannot open a second location dialog while
     * one is already up.
     */
    internal var locationDialogVisible = false
    private var locationListenerEnabled = false

    /**
     * Kept as single instances, so every time initialFragment shows the Bluetooth or location step
     * it reuses the same fragment object.
     */
    private val bluetoothPermissionFragment: Fragment = BluetoothPermissionFragment()
    private val locationPermissionFragment: Fragment = LocationPermissionFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super so that anything the superclass runs during onCreate already sees
        // onboarding as in progress; onResume does the same.
        PermissionsManager.onboardingInProgress = true
        super.onCreate(savedInstanceState)

        // A launcher start into a task that already has activities finishes this copy at once, so
        // a second onboarding flow is not stacked on the running one.
        if (!isTaskRoot) {
            if ((intent?.action == Intent.ACTION_MAIN).orTrue()) {
                if (intent?.hasCategory(Intent.CATEGORY_LAUNCHER).orTrue()) {
                    finish()
                    return
                }
            }
        }

        // Analytics collection follows the stored preference and stays enabled when the preference
        // was never written.
        firebaseAnalytics()?.setAnalyticsCollectionEnabled(SharedPref.instance().readBool("trackAnalytics", true))
        scanningIntent = Intent(this, ScanningActivity::class.java)
        DownloadHelper.initStartup()
        setActivityView(R.layout.activity_onboarding, true)

        DeviceData.listenForCurrentlyConnectedDevice()
        // The shared device and scanning state is reset here so each onboarding run starts from a
        // clean state.
        DeviceData.clearDeviceData()

        // Firebase auth is started only on non-China builds; the China build gets the consent
        // dialog below instead.
        if (!DownloadHelper.isAppChinaBuild()) {
            RHAConnectApplication.firebaseAuthInit()
        }

        DeviceData.splashAnimationShown = false
        ScanningManager.scanningState = ScanningManager.ScanningState.NOT_STARTED
        logScreenDensity()
        handleRequiredPrivacyPolicy()
    }

    override fun onResume() {
        PermissionsManager.onboardingInProgress = true
        super.onResume()
        // Runs on every resume, so coming back from system settings or the permission prompt
        // re-checks the current step.
        refreshFragmentCheck()
        firebaseAnalytics()?.setCurrentScreen(this, Tracking.getScreenName("ONBOARDING"), Tracking.getScreenName("ONBOARDING"))
    }

    override fun onPause() {
        super.onPause()
        // The location listener is stopped only when the flag says it was started.
        if (locationListenerEnabled) {
            presenter.stopLocationListener(this)
        }
    }

    override fun onBackPressed() {
        // Back while the privacy text fragment is shown removes it and brings the consent dialog
        // back, instead of leaving the activity.
        if (onboardingRequiredTextFragment?.isAdded.orFalse()) {
            onboardingRequiredTextFragment?.let {
                supportFragmentManager.beginTransaction()
                    .remove(it)
                    .commitAllowingStateLoss()
            }
            handleRequiredPrivacyPolicy()
        } else {
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only results for request code 1 are handled; the existing comment treats it as the
        // location request.
        if (requestCode == 1) {
            // If location permission was denied and user chose 'never ask me again' then provide way to allow user to enable permission via app settings if desired
            if (grantResults.isNotEmpty() &&
                grantResults.firstOrNull() == PackageManager.PERMISSION_DENIED &&
                permissions.isNotEmpty() &&
                !shouldShowRequestPermissionRationale(permissions.firstOrNull().orEmpty())
            ) {
                openApplicationDetailsSettings()
                return
            }

            // A grant while location services are still off does nothing here; the step is
            // re-checked later by refreshFragmentCheck on resume.
            if (grantResults.isNotEmpty() &&
                grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED &&
                permissions.isNotEmpty() &&
                checkIfDeviceHasLocationEnabled()
            ) {
                Tracking.trackUserSelection("LOCATION_PERMISSION_PROGRESSED", "LOCATION_PERMISSION_PROGRESSED")
                onboardingProceed()
            }
        }
    }

    /**
     * Supplies the handlers for the Bluetooth prompt: negative clears the continue flag, positive
     * greys out the continue button.
     */
    override val callbackNegative: (() -> Unit)?
        get() = this::bluetoothPromptNegative

    override val callbackPositive: (() -> Unit)?
        get() = this::bluetoothPromptPositive

    // Utilified method that handles the logic to display the fragments
    override fun displayFragment(fragment: Fragment) {
        Timber.d("OnboardingActivity displayFragment")
        // commitAllowingStateLoss lets this run from callbacks after state is saved without
        // throwing, at the cost of losing the transaction if the state is restored.
        supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out)
            .replace(R.id.onboarding_fragment_container, fragment)
            .commitAllowingStateLoss()
    }

    private fun logScreenDensity() {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(metrics)
        // Only exact bucket values are named, so a density such as 420 dpi falls to the else
        // branch and is logged as XXXXHDPI.
        when (metrics.densityDpi) {
            DisplayMetrics.DENSITY_LOW -> Timber.d("Screen Density LDPI")
            DisplayMetrics.DENSITY_MEDIUM -> Timber.d("Screen Density MDPI")
            DisplayMetrics.DENSITY_HIGH -> Timber.d("Screen Density HDPI")
            DisplayMetrics.DENSITY_XHIGH -> Timber.d("Screen Density XHDPI")
            DisplayMetrics.DENSITY_XXHIGH -> Timber.d("Screen Density XXHDPI")
            DisplayMetrics.DENSITY_XXXHIGH -> Timber.d("Screen Density XXXHDPI")
            else -> Timber.d("Screen Density XXXXHDPI")
        }
    }

    override fun getCurrentFragment(): CurrentFragment {
        return currentFragment
    }

    override fun checkPermissions(): Boolean {
        return PermissionsManager.checkPermissions(this, true)
    }

    override fun checkIfUserHasLocationPermission(): Boolean {
        return PermissionsManager.checkIfUserHasLocationPermission(this)
    }

    override fun checkIfDeviceHasLocationEnabled(): Boolean {
        return PermissionsManager.checkIfDeviceHasLocationEnabled(getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    }

    override fun checkIfDeviceHasBluetoothEnabled(): Boolean {
        return PermissionsManager.checkIfDeviceHasBluetoothEnabled(this)
    }

    override fun requestDeviceBluetooth() {
        displayBluetoothEnableDialog()
    }

    // Prompt user to allow Location to be turned on
    override fun requestDeviceLocation() {
        // Both buttons reset the flag, and the dialog cannot be dismissed any other way, so the
        // flag cannot stay stuck true after the dialog closes.
        if (!locationDialogVisible) {
            locationDialogVisible = true
            RHADialog(this)
                .setDialogTitle(getString(R.string.location_dialog_title))
                .setTextBody(getString(R.string.location_permission_prompt_body))
                .setPositiveButton(getString(R.string.settings_button)) {
                    locationDialogVisible = false
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                .setNegativeButton(getString(R.string.cancel_button)) {
                    locationDialogVisible = false
                    presenter.setIsContinueClicked(false)
                }
                .setDismissable(false)
                .show()
        }
    }

    // Initial and default fragment check that handles the location permissions
    fun initialFragment() {
        // Checks run in priority order: with welcome already shown, location granted and enabled
        // but Bluetooth off, the Bluetooth fragment is shown.
        if (SharedPref.instance().readBool("firmwareUpdated", false)) {
            // The firmware-updated flag is not cleared here, so it keeps winning on every call
            // until something else resets it.
            DeviceData.disconnectingState = ScanningActivity.DisconnectingState.STANDARD_DISCONNECT
            displayFragment(FirmwareUpdateCompleteFragment())
            return
        }
        if (!SharedPref.instance().readBool("welcomeShown", false)) {
            displayFragment(WelcomeScreenFragment())
            return
        }
        if (!checkIfUserHasLocationPermission() || !checkIfDeviceHasLocationEnabled()) {
            displayFragment(locationPermissionFragment)
            return
        }
        if (!checkIfDeviceHasBluetoothEnabled()) {
            displayFragment(bluetoothPermissionFragment)
            return
        }
        proceedToScanning()
    }

    // Utilified method that sets the current fragment that we'll reference later
    fun setCurrentFragment(newFragment: CurrentFragment) {
        currentFragment = newFragment
    }

    override fun onboardingProceed() {
        // The continue flag is cleared first so a stale click cannot trigger another
        // handleContinueClick later.
        presenter.setIsContinueClicked(false)
        when (currentFragment) {
            CurrentFragment.LOCATION_PERMISSION -> {
                // On the location step every requirement is re-checked; any unmet one sends the
                // user back through initialFragment, which picks the first step still needed.
                if (!checkIfUserHasLocationPermission() || !checkIfDeviceHasLocationEnabled() || !checkIfDeviceHasBluetoothEnabled()) {
                    initialFragment()
                    return
                }
                proceedToScanning()
            }
            CurrentFragment.BLUETOOTH -> {
                // The Bluetooth and location checks are split but lead to the same result as the
                // single combined check in the location branch.
                if (!checkIfDeviceHasBluetoothEnabled()) {
                    initialFragment()
                    return
                }
                if (!checkIfDeviceHasLocationEnabled() || !checkIfUserHasLocationPermission()) {
                    initialFragment()
                    return
                }
                proceedToScanning()
            }
            else -> Timber.d("OnboardingActivity: onboardingProceed(), currentFragment not set correctly")
        }
    }

    override fun proceedToScanning() {
        // Scanning is stopped before the hand-off, and finish removes onboarding from the back
        // stack.
        ScanningManager.stopScan()
        startActivityEnterFromBottom(scanningIntent)
        finish()
    }

    fun startBluetoothListener() {
        // Forwards to the presenter only when continue was clicked, so Bluetooth events with no
        // pending click are ignored.
        if (presenter.isContinueClicked) handleContinueClick()
    }

    override fun onBluetoothEnabled() {
        super.onBluetoothEnabled()
        // A Bluetooth-on broadcast only moves the flow forward while the Bluetooth step is
        // current.
        if (currentFragment == CurrentFragment.BLUETOOTH) {
            onboardingProceed()
        }
    }

    fun handleContinueClick() {
        presenter.handleContinueClick()
    }

    private fun bluetoothPromptNegative() {
        presenter.setIsContinueClicked(false)
    }

    private fun bluetoothPromptPositive() {
        // Disable continue button ensure the prompt is delivered to user and show button in disabled grey
        try {
            // If the button is not in the current layout, the access throws and the catch reports
            // a hard error with a generic message.
            this.findViewById<TextView>(R.id.bluetooth_permissions_continue_button).also {
                it.isEnabled = false
                it.setBackground(it.getResources().getDrawable(R.color.light_grey, null))
            }
        } catch (exception: Exception) {
            RhaError.handleError(exception.toString(), RhaError.ErrorType.HARD, displayMessage = "Permissions error has occurred")
        }
    }

    enum class CurrentFragment { BLUETOOTH, LOCATION_PERMISSION, EMPTY }

    /**
     * EMPTY until setCurrentFragment is called; refreshFragmentCheck treats EMPTY as "start from
     * initialFragment".
     */
    private var currentFragment: CurrentFragment = CurrentFragment.EMPTY

    private fun openApplicationDetailsSettings() {
        val intent = Intent()
        // Builds a package URI so the settings screen opens this app's details page, where the
        // permission can be switched on.
        val uri = Uri.fromParts("package", this.packageName.orEmpty(), null)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = uri
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    // Re-checks the current onboarding step and moves on once its requirement is met
    private fun refreshFragmentCheck() {
        // Nothing shown yet, so start from the initial fragment
        if (currentFragment == CurrentFragment.EMPTY) {
            initialFragment()
            return
        }

        when (currentFragment) {
            CurrentFragment.BLUETOOTH -> {
                // While Bluetooth is still off the step stays as it is; otherwise the remaining
                // location checks decide between scanning and the next step.
                if (!checkIfDeviceHasBluetoothEnabled()) return
                presenter.setIsContinueClicked(false)
                if (checkIfUserHasLocationPermission() && checkIfDeviceHasLocationEnabled()) {
                    proceedToScanning()
                } else {
                    // Find the next fragment to go to
                    initialFragment()
                }
            }
            CurrentFragment.LOCATION_PERMISSION -> {
                // Nothing happens until both location checks pass; then missing Bluetooth routes
                // to its step via initialFragment, and otherwise onboarding goes on to scanning.
                if (checkIfDeviceHasLocationEnabled() && checkIfUserHasLocationPermission()) {
                    presenter.setIsContinueClicked(false)
                    if (!checkIfDeviceHasBluetoothEnabled()) {
                        initialFragment()
                    } else {
                        proceedToScanning()
                    }
                }
            }
            else -> {
            }
        }
    }

    fun handleRequiredPrivacyPolicy() {
        if (!isFinishing) {
            // The condition reduces to a China build where requiredPrivacyPolicy is false; on
            // other builds nothing is shown.
            if (DownloadHelper.isAppChinaBuild() && (!DownloadHelper.isAppChinaBuild() || !SharedPref.instance().requiredPrivacyPolicy)) {
                val privacyPolicyLinks = mutableListOf(
                    Pair(getString(R.string.china_privacy_prompt_privacy_link)) {
                        onboardingRequiredDialog?.dismiss()
                        displayChinaFragment()
                    }
                )
                if (onboardingRequiredDialog == null) {
                    onboardingRequiredDialog = RHADialog(this@OnboardingActivity)
                        .setDialogTitle(getString(R.string.china_privacy_prompt_title))
                        .setHyperlinkBody(getString(R.string.china_privacy_prompt_body), privacyPolicyLinks)
                        .setPositiveButton(getString(R.string.china_privacy_prompt_positive_button)) {
                            PrivacyPolicyAgreeCallback.invoke()
                        }
                        .setNegativeButton(getString(R.string.china_privacy_prompt_negative_button)) {
                            // Declining consent closes the activity, so onboarding cannot continue
                            // without agreement.
                            finish()
                        }
                        .setDismissable(false)
                }

                onboardingRequiredDialog?.show()
            }
        }
    }

    private fun displayChinaFragment() {
        Timber.d("OnboardingActivity displayChinaFragment")
        // The text fragment is created once and reused for every link tap, and it goes into the
        // base container rather than the onboarding container.
        if (onboardingRequiredTextFragment == null) {
            onboardingRequiredTextFragment = OnboardingRequiredTextFragment.newInstance(
                getString(R.string.china_privacy_text_title),
                getString(R.string.china_privacy_text_body)
            )
        }

        onboardingRequiredTextFragment?.let {
            supportFragmentManager
                .beginTransaction()
                .replace(com.taltetix.rhaconnect.ch.R.id.base_activity_container, it)
                .commitAllowingStateLoss()
        }
    }
}
