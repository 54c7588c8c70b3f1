/*
 * Runs a step-by-step onboarding flow for finding lost headphones. It picks the step from two
 * stored flags, the app's location permission and whether device location is on, then swaps a
 * matching fragment into one container. setCurrentFragment records which step is showing.
 * continueCallback then saves progress or opens system settings, and re-runs initialFragment to
 * choose the next step. onResume checks the step again after the user comes back from settings.
 * The play-sound view sends or cancels an alert through a FindMeRhapHandler that is created once
 * the service connects; its packets go through the presenter, and a timed-out packet raises a hard
 * error.
 */
package com.taltetix.rhaconnect.find

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.provider.Settings
import android.widget.Button

import androidx.fragment.app.Fragment

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.ServiceActivity
import com.taltetix.rhaconnect.activities.contracts.FindMyHeadphonesOnboardingContract
import com.taltetix.rhaconnect.activities.presenters.FindMyHeadphonesOnboardingPresenter
import com.taltetix.rhaconnect.controls.PlaySoundView
import com.taltetix.rhaconnect.controls.RHADialog
import com.taltetix.rhaconnect.controls.RHATooltip
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.find.FindMyHeadphonesOnboardingActivity.CurrentFragment.*
import com.taltetix.rhaconnect.permissions.PermissionsManager
import com.taltetix.rhaconnect.rhap.handlers.FindMeRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.RhapSendInterface
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.hide
import com.taltetix.rhaconnect.utils.show
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.orTrue
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

import timber.log.Timber

open class FindMyHeadphonesOnboardingActivity :
    ServiceActivity<FindMyHeadphonesOnboardingContract.View, FindMyHeadphonesOnboardingPresenter>(),
    FindMyHeadphonesOnboardingContract.View,
    RhapSendInterface {

    /**
     * Bound in onCreate and stopped in onPause and onBackPressed, so no sound keeps playing once
     * the screen is left.
     */
    private var playSoundView: PlaySoundView? = null

    /**
     * Starts as EMPTY so the first onResume always runs initialFragment; only setCurrentFragment
     * changes it afterwards.
     */
    private var currentFragment: CurrentFragment = EMPTY

    /**
     * Assigned in onCreate once the SDK level is known; initialFragment reads it, and that runs
     * from onResume after onCreate.
     */
    private lateinit var locationOnFragment: FindMyHeadphonesOnboardingFragment
    /**
     * Built once with the activity and reused, so displayFragment swaps the same instances back
     * into the container.
     */
    private val locationFinderActivationFragment =
        FindMyHeadphonesOnboardingFragment.newInstance(
            R.string.enable_location_title,
            R.string.enable_location_body,
            R.string.activate_button_text,
            R.drawable.image_find,
            ENABLE_FEATURE
        )
    /**
     * Passes null for the button text; for this step initialFragment shows the activity's own
     * continue button instead.
     */
    private val yourDataFragment =
        FindMyHeadphonesOnboardingFragment.newInstance(
            R.string.data_collection_title,
            R.string.data_collection_body,
            null,
            R.drawable.image_data,
            DATA
        )
    private val locationFinderEnableFragment = LocationFinderFragment()

    /**
     * Stays null until onServiceConnected, so sendAlert and cancelAlert do nothing before the
     * service is bound.
     */
    private var findMeGaiaHandler: FindMeRhapHandler? = null

    private var rhaTooltip: RHATooltip? = null
    /**
     * Loaded from the stored flag; once handleTooltip sets it, the tooltip fades in at most once
     * per activity instance.
     */
    private var tooltipShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Relaunched from the launcher while a task already exists
        if (!isTaskRoot &&
            (intent?.action == Intent.ACTION_MAIN).orTrue() &&
            intent?.hasCategory(Intent.CATEGORY_LAUNCHER).orTrue()
        ) {
            // Returning here skips all view setup for the duplicate instance, and the task that
            // already exists stays in front.
            finish()
            return
        }

        setActivityView(R.layout.activity_find_my_headphones_onboarding)
        setToolbarTitle(resources.getString(R.string.settings_main_find_my_headphones))

        // On SDK levels above P the location step uses different title and body strings; both
        // versions are tagged LOCATION.
        locationOnFragment = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            FindMyHeadphonesOnboardingFragment.newInstance(
                R.string.location_on_title_10_plus,
                R.string.location_on_body_10_plus,
                R.string.settings_button_text,
                R.drawable.image_location_off,
                LOCATION
            )
        } else {
            FindMyHeadphonesOnboardingFragment.newInstance(
                R.string.location_on_title,
                R.string.location_on_body,
                R.string.settings_button_text,
                R.drawable.image_location_off,
                LOCATION
            )
        }

        tooltipShown = SharedPref.instance().readBool("onboarding tooltip", false)

        playSoundView = findViewById(R.id.find_my_headphones_onboarding_play_sound_view)

        rhaTooltip = findViewById(R.id.find_my_headphones_onboarding_tooltip)
        rhaTooltip?.setText(getString(R.string.play_sound_tooltip_text))
        // The stored flag is written only when the tooltip's own callback fires, not when it fades
        // in, so it can show again in a later session until that callback runs.
        rhaTooltip?.setCallback {
            SharedPref.instance().write("onboarding tooltip", true)
        }

        // With no stored MAC address, the play-sound view is put into its disconnected state at
        // once.
        if (DeviceData.macAddress == null) {
            playSoundView?.updateDisconnectUI(false)
        }

        // Looks up the same view as playSoundView again; its positive and negative buttons start
        // and stop the alert.
        findViewById<PlaySoundView>(R.id.find_my_headphones_onboarding_play_sound_view).apply {
            setPositiveCallback { sendAlert() }
            setNegativeCallback { cancelAlert() }
        }

        // handleConnectionStatusUI changes the view only when currentFragment is
        // FINDER_ACTIVATION, ENABLE_FEATURE or LOCATION.
        handleConnectionStatusUI(presenter.isConnected()) // Checks if already connected
    }

    override fun onResume() {
        super.onResume()
        when (currentFragment) {
            EMPTY -> {
                initialFragment()
            }
            // Coming back from system settings: the flow moves on only when permission is granted
            // and location is on; otherwise the location step stays on screen.
            LOCATION -> {
                if (checkIfUserHasLocationPermission() && checkIfDeviceHasLocationEnabled()) {
                    initialFragment()
                }
            }
            ENABLE_FEATURE,
            FINDER_ACTIVATION,
            DATA,
            -> { /** Do nothing until the fragment has moved on */
            }
        }
    }

    override fun onPause() {
        super.onPause()
        playSoundView?.stopSound()
    }

    override fun displayFragment(fragment: Fragment) {
        Timber.d("FindMyHeadphonesOnboardingActivity displayFragment")
        // commitAllowingStateLoss lets the replace go ahead even after the state has been saved,
        // at the cost of losing the transaction if the activity is restored.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.fragment_fade_in,
                R.anim.fragment_fade_out
            )
            .replace(R.id.find_my_headphones_onboarding_fragment_container, fragment)
            .commitAllowingStateLoss()
    }

    override fun handleConnectionStatusUI(isConnected: Boolean) {
        Timber.d("handleConnectionStatusUI connectionStatusChange connected %b", isConnected)
        // Because && binds tighter than ||, the !isFinishing check applies only to the LOCATION
        // case.
        if (currentFragment == FINDER_ACTIVATION ||
            currentFragment == ENABLE_FEATURE ||
            currentFragment == LOCATION && !isFinishing
        ) {
            playSoundView?.updateDisconnectUI(isConnected)
        }
    }

    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean {
        return presenter.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    override fun onRhapPacketTimeout(data: ByteArray) {
        if (isFinishing) {
            return
        }

        // Logs an extra exception when the presenter finds no handler for the timed-out packet;
        // the disconnect path below runs either way.
        if ((presenter.getRhapHandlerInterface(data) == null).orFalse()) {
            Tracking.logException(
                message = "onRhapPacketTimeout Failed to get rhapInterface for packet ${
                    ByteArrayUtils.byteArrayToHexString(data)
                }"
            )
        }

        Tracking.logException(
            message = "onRhapPacketTimeout disconnecting as packet has timed out ${
                ByteArrayUtils.byteArrayToHexString(data)
            }"
        )

        // Every timeout that reaches this point ends in a HARD error, with the packet shown as hex
        // in the message.
        RhaError.handleError(
            "App.Packet timeout ${
                ByteArrayUtils.byteArrayToHexString(data)
            }",
            RhaError.ErrorType.HARD,
            0
        )
    }

    override fun handleMessageFromService(msg: Message) {
        presenter.handleMessageFromService(msg)
    }

    override fun onServiceConnected() {
        if (isFinishing) {
            return
        }
        // The handler gets this activity as its RhapSendInterface, so its packets pass through
        // sendRHAPPacket to the presenter.
        findMeGaiaHandler = FindMeRhapHandler(this)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        playSoundView?.stopSound()
    }

    private fun checkIfUserHasLocationPermission(): Boolean {
        return PermissionsManager.checkIfUserHasLocationPermission(this)
    }

    private fun checkIfDeviceHasLocationEnabled(): Boolean {
        val locationManager: LocationManager =
            getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return PermissionsManager.checkIfDeviceHasLocationEnabled(locationManager)
    }

    private fun openApplicationDetailsSettings() {
        // The package URI opens this app's own details page in Settings, where the user can grant
        // the location permission.
        val uri = Uri.fromParts("package", packageName ?: "", null)
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = uri
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    /**
     * Checks run in a fixed order: data consent, then feature activation, then permission plus
     * device location. For example, with your_data and enable_location_finder both true,
     * permission granted but location off, the result is locationOnFragment.
     */
    private fun initialFragment() {
        when {
            SharedPref.instance().readBool("your_data", false).not() -> {
                findViewById<PlaySoundView>(R.id.find_my_headphones_onboarding_play_sound_view).hide()
                findViewById<Button>(R.id.find_my_headphones_onboarding_continue_button).show()
                // The listener is set again on each pass, replacing the previous one.
                findViewById<Button>(R.id.find_my_headphones_onboarding_continue_button).setOnClickListener {
                    Tracking.trackUserSelection(
                        "FIND_MY_YOUR_DATA_PROGRESSED",
                        "FIND_MY_YOUR_DATA_PROGRESSED"
                    )
                    // On Q and above this asks for background location with request code 1.
                    // continueCallback then runs straight away, without waiting for the user's
                    // answer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        requestPermissions(
                            arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                            1
                        )
                    }
                    continueCallback()
                }
                displayFragment(yourDataFragment)
            }
            SharedPref.instance().readBool("enable_location_finder", false).not() -> {
                findViewById<PlaySoundView>(R.id.find_my_headphones_onboarding_play_sound_view).show()
                findViewById<Button>(R.id.find_my_headphones_onboarding_continue_button).hide()
                handleTooltip()

                displayFragment(locationFinderActivationFragment)
            }
            else -> when {
                checkIfUserHasLocationPermission() &&
                    checkIfDeviceHasLocationEnabled() -> {
                    findViewById<PlaySoundView>(R.id.find_my_headphones_onboarding_play_sound_view).show()
                    findViewById<Button>(R.id.find_my_headphones_onboarding_continue_button).hide()
                    handleTooltip()

                    displayFragment(locationFinderEnableFragment)
                }
                else -> {
                    findViewById<PlaySoundView>(R.id.find_my_headphones_onboarding_play_sound_view).show()
                    findViewById<Button>(R.id.find_my_headphones_onboarding_continue_button).hide()
                    handleTooltip()

                    displayFragment(locationOnFragment)
                }
            }
        }
    }

    /**
     * Shows the tooltip only if it was never acknowledged and has not already faded in during this
     * instance.
     */
    private fun handleTooltip() {
        if (tooltipShown.not()) {
            rhaTooltip?.fadeIn()
            tooltipShown = true
        }
    }

    open fun sendAlert() {
        findMeGaiaHandler?.sendAlert()
    }

    open fun cancelAlert() {
        findMeGaiaHandler?.cancelAlert()
    }

    /**
     * A null value is logged and ignored, so the previous step stays current.
     */
    fun setCurrentFragment(currentFragment: CurrentFragment?) {
        if (currentFragment == null) {
            Tracking.logException(
                message = "FindMyHeadphonesOnboarding, attempting to set currentFragment to null"
            )
            return
        }
        this.currentFragment = currentFragment
    }

    /**
     * Moves the flow on according to the current step. Steps that store a flag write it before
     * calling initialFragment, so the next check moves past them.
     */
    fun continueCallback() {
        when (currentFragment) {
            ENABLE_FEATURE -> {
                SharedPref.instance().write("enable_location_finder", true)
                initialFragment()
            }
            LOCATION -> {
                when {
                    // Permission is checked before device location. A missing permission opens the
                    // app details page; permission granted with location off opens the location
                    // settings. onResume picks the flow up again when the user returns.
                    checkIfUserHasLocationPermission().not() -> {
                        openApplicationDetailsSettings()
                    }
                    checkIfDeviceHasLocationEnabled().not() -> {
                        startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    }
                    else -> {
                        initialFragment()
                    }
                }
            }
            DATA -> {
                SharedPref.instance().write("your_data", true)
                initialFragment()
            }
            // Writes no flag, so initialFragment decides again purely from the stored flags and
            // the current location state.
            FINDER_ACTIVATION -> {
                initialFragment()
            }
            // Reaching continue with no step recorded is logged, and nothing else happens.
            EMPTY -> Tracking.logException(
                message = "FindMyHeadphonesOnboardingActivity, continueCallback with empty fragment"
            )
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it; callback runs only from the positive
     * button.
     */
    fun showForgetLocationPrompt(callback: () -> Unit) {
        RHADialog(this)
            .setDialogTitle(getString(R.string.find_my_headphones_forget_prompt_title))
            .setTextBody(getString(R.string.find_my_headphones_forget_prompt_text))
            .setPositiveButton(
                getString(R.string.find_my_headphones_forget_prompt_positive)
            ) {
                callback()
            }
            .setNegativeButton(
                getString(R.string.find_my_headphones_forget_prompt_negative)
            )
            .setDismissable(false)
            .show()
    }

    override fun createPresenter() = FindMyHeadphonesOnboardingPresenter()

    /**
     * One value per onboarding step; EMPTY means no step has been recorded yet.
     */
    enum class CurrentFragment {
        LOCATION,
        ENABLE_FEATURE,
        FINDER_ACTIVATION,
        DATA,
        EMPTY
    }

    companion object
}
