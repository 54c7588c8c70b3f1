/*
 * Drives onboarding's continue button through a location-permission step and a Bluetooth step,
 * asking the view for the first missing requirement and letting it proceed only when every check
 * passes. It also registers itself as a GPS location listener, but only while the view reports
 * location permission. Position fixes are ignored; only GPS provider enable and disable callbacks
 * matter, and they are written to PermissionsManager.hasGps. Two flags are stored here for the
 * view through their setters.
 */
package com.taltetix.rhaconnect.activities.presenters

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

import com.taltetix.rhaconnect.activities.OnboardingActivity
import com.taltetix.rhaconnect.activities.contracts.OnboardingContract
import com.taltetix.rhaconnect.permissions.PermissionsManager
import com.taltetix.rhaconnect.utils.Tracking

import timber.log.Timber

class OnboardingPresenter internal constructor(activityView: OnboardingContract.View) : OnboardingContract.Presenter,
        LocationListener {

    /**
     * Changed only through setIsContinueClicked; nothing in this class reads it.
     */
    override var isContinueClicked = false
        private set
    override var isLocationPromptShowing = false
        private set

    private var view: OnboardingContract.View = activityView

    override fun startLocationListener(context: Context) {
        // Without permission nothing is registered. The SecurityException catch below covers
        // permission lost between this check and the request.
        if (!view.checkIfUserHasLocationPermission()) {
            return
        }

        val locationManager: LocationManager? = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        locationManager?.let {
            val locationProvider = LocationManager.GPS_PROVIDER

            try {
                // A minimum time of 0 and distance of 0f ask for every GPS update. The listener is
                // this instance, so stopLocationListener must remove this same object.
                locationManager.requestLocationUpdates(locationProvider, 0, 0f, this)
            } catch (e: SecurityException) {
                Tracking.logException(message = "startLocationListener failed with insufficient permissions")
            }
        }
    }

    override fun stopLocationListener(context: Context) {
        // Uses the same permission guard as startLocationListener before removing this listener.
        if (!view.checkIfUserHasLocationPermission()) {
            return
        }

        val locationManager: LocationManager? = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        locationManager?.removeUpdates(this)
    }

    override fun handleContinueClick() {
        // Each branch returns after the first unmet requirement, so one click leads to one request
        // from the view. The user must click again once it is granted.
        when (view.getCurrentFragment()) {
            OnboardingActivity.CurrentFragment.LOCATION_PERMISSION -> {
                if (!view.checkIfUserHasLocationPermission()) {
                    view.checkPermissions()
                    return
                }

                // Permission alone is not enough; the device location setting must also be on.
                if (!view.checkIfDeviceHasLocationEnabled()) {
                    view.requestDeviceLocation()
                    return
                }

                view.onboardingProceed()
            }

            OnboardingActivity.CurrentFragment.BLUETOOTH -> {
                if (!view.checkIfDeviceHasBluetoothEnabled()) {
                    view.requestDeviceBluetooth()
                    return
                }

                view.onboardingProceed()
            }

            else -> {
                // Any other fragment value is only logged, and the click has no effect.
                Tracking.logException(message = "OnboardingPresenter: handleContinueClick(), " +
                        "currentFragment not set correctly")
            }
        }

    }

    override fun setIsContinueClicked(isClicked: Boolean) {
        isContinueClicked = isClicked
    }


    override fun setIsLocationPromptShowing(isEnabled: Boolean) {
        isLocationPromptShowing = isEnabled
    }


    override fun onLocationChanged(location: Location) {

    }

    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        Timber.d("LocationListener onStatusChanged() Provider $provider, status $status")
    }

    override fun onProviderDisabled(provider: String) {
        // Changes to other providers leave hasGps untouched.
        if (provider ==  LocationManager.GPS_PROVIDER) {
            PermissionsManager.hasGps = false
        }
    }

    override fun onProviderEnabled(provider: String) {
        if (provider ==  LocationManager.GPS_PROVIDER) {
            PermissionsManager.hasGps = true
        }
    }

    companion object {
    }
}
