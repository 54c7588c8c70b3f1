/*
 * Base activity that keeps the app running on a device with location permission and location
 * turned on. onCreate sends users without location permission back to onboarding. It also builds a
 * LocationStateReceiver with this activity as its LocationStateInterface, which is registered only
 * between onStart and onStop. onResume runs PermissionsManager checks and re-evaluates the
 * location state. locationStateChanged shows a non-dismissable dialog the first time location is
 * found off. A second off report in a row records, in the shared
 * PermissionsManager.userWantsLocationOff flag, that the user chose to keep location off. Once
 * location is back on, both flags are reset and any open dialog is closed.
 */
package com.taltetix.rhaconnect.activities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.controls.RHADialog
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.permissions.PermissionsManager
import com.taltetix.rhaconnect.receivers.LocationStateReceiver
import com.taltetix.rhaconnect.utils.Tracking
import timber.log.Timber

/**
 * This class enforces that appropriate permissions and settings are enabled for this app on the
 * device
 */
abstract class PermissionsActivity : TransitionBaseActivity(), LocationStateReceiver.LocationStateInterface {

    /**
     * Filled in onCreate with the permissions the app requests, as read from PackageManager.
     */
    private var mPermissions: Array<String>? = null
    /**
     * True after the location prompt has been triggered while location was off; a further off
     * report while it is true is treated as the user keeping location off.
     */
    private var hasLocationPromptBeenShown: Boolean = false
    private var locationStateReceiver: BroadcastReceiver? = null

    private var locationDialog: RHADialog? = null
    /**
     * Guards against stacking a second dialog and tells locationStateChanged whether there is a
     * dialog to dismiss.
     */
    private var locationDialogVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("PermissionsActivity onCreate()")

        // Sending the user back to onboarding if location permission is missing
        if (!PermissionsManager.checkIfUserHasLocationPermission(this)) {
            // finishAffinity closes this task's activities, and the return skips the rest of
            // onCreate, so no receiver is created and onStart registers nothing.
            startActivityEnterFromLeft(OnboardingActivity::class.java)
            finishAffinity()
            return
        }

        // Reading the permissions requested by the app
        try {
            // A lookup failure is only printed, leaving mPermissions null for the fallback below.
            val packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            mPermissions = packageInfo.requestedPermissions
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (mPermissions == null) {
            mPermissions = arrayOf("")
        }

        // Initialize our location state receiver
        locationStateReceiver = LocationStateReceiver(this)
    }

    override fun onStart() {
        super.onStart()

        // Registering the location state receiver; it gets unregistered in onStop()
        try {
            locationStateReceiver?.let {
                // PROVIDERS_CHANGED_ACTION is broadcast when location providers are switched on or
                // off.
                this.registerReceiver(it, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION))
            }
        } catch (e: IllegalArgumentException) {
            // A failed registration is logged instead of crashing the activity.
            Tracking.logException(message = e.message ?: "")
        }
    }

    override fun onResume() {
        super.onResume()
        Timber.d("PermissionsActivity onResume()")

        // While onboarding is in progress we should not do this flow
        if (PermissionsManager.onboardingInProgress) return

        // Check if user needs to enable location
        PermissionsManager.checkPermissions(activity = this, shouldRequest = true)

        // If the location prompt has already been shown
        if (hasLocationPromptBeenShown) {
            // Check if device has location enabled
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

            // Returning with location still off after the prompt keeps locationStateChanged from
            // reading this resume as a second off report, which would set userWantsLocationOff.
            if (!PermissionsManager.checkIfDeviceHasLocationEnabled(locationManager)) {
                return
            }
        }

        // Re-checking the location state unless the user chose to keep location off
        if (!PermissionsManager.userWantsLocationOff) {
            // For example, after the user enables location in settings and comes back, this call
            // takes the else branch and resets the flags.
            locationStateChanged()
        }
    }

    override fun onStop() {
        super.onStop()

        // Unregistering the location state receiver
        try {
            locationStateReceiver?.let {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, such as when registration failed in onStart.
                this.unregisterReceiver(it)
            }
        } catch (e: IllegalArgumentException) {
            Tracking.logException(message = e.message ?: "")
        }
    }

    override fun locationStateChanged() {
        // Espresso test runs skip the location check entirely.
        if (DeviceData.isEspressoTest) return
        // If the device location is turned off we want to warn the user that the app will not run properly
        // Check if device has location enabled
        val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (!PermissionsManager.checkIfDeviceHasLocationEnabled(locationManager) &&
                !PermissionsManager.onboardingInProgress) {
            // Location is still off after the prompt, so the user's choice to keep it off is
            // recorded instead of prompting again.
            if (hasLocationPromptBeenShown) {
                hasLocationPromptBeenShown = false
                PermissionsManager.userWantsLocationOff = true
            } else {
                hasLocationPromptBeenShown = true
                // The flag stops a second dialog from opening while one is still showing.
                if (!locationDialogVisible) {
                    locationDialogVisible = true
                    val dialog = RHADialog(activity = this)
                    locationDialog = dialog
                    dialog.setDialogTitle(getString(R.string.location_dialog_title))
                            ?.setTextBody(getString(R.string.location_permission_prompt_body))
                            ?.setPositiveButton(getString(R.string.settings_button)) {
                                locationDialogVisible = false

                                // The result comes back through onResume or the receiver once the
                                // user leaves the settings screen.
                                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                            }
                            ?.setNegativeButton(getString(R.string.cancel_button)) {
                                locationDialogVisible = false
                                // Cancelling records the choice, so onResume stops re-checking the
                                // location state.
                                PermissionsManager.userWantsLocationOff = true
                            }
                            ?.setDismissable(dismissable = false)?.show()
                }
            }
        } else {
            // Reached when location is on or onboarding is in progress; in both cases the prompt
            // state and the keep-off choice are cleared.
            this.hasLocationPromptBeenShown = false
            PermissionsManager.userWantsLocationOff = false
            if (locationDialogVisible) {
                locationDialogVisible = false
                // An open dialog is closed because location is no longer off.
                locationDialog?.dismiss()
            }
        }
    }
}
