/*
 * Splits onboarding between a view and a presenter. The view checks permissions, Bluetooth and
 * location and asks the user to enable them. The presenter tracks the location prompt and
 * continue-click flags and starts or stops a location listener with a Context.
 */
package com.taltetix.rhaconnect.activities.contracts

import android.content.Context
import com.taltetix.rhaconnect.activities.OnboardingActivity

/**
 * Contract between Onboarding Activity, Onboarding Presenter and the respective Onboarding
 * Fragments.
 */
interface OnboardingContract {
    /**
     * Unlike the other contract views in this package, this one does not extend
     * ServiceContract.View.
     */
    interface View {
        fun getCurrentFragment(): OnboardingActivity.CurrentFragment

        fun checkPermissions() : Boolean
        fun checkIfDeviceHasBluetoothEnabled() : Boolean
        fun checkIfDeviceHasLocationEnabled() : Boolean
        fun checkIfUserHasLocationPermission() : Boolean
        fun requestDeviceBluetooth()
        fun requestDeviceLocation()
        fun onboardingProceed()
        fun proceedToScanning()
    }

    interface Presenter {
        val isLocationPromptShowing: Boolean
        fun setIsLocationPromptShowing(isEnabled: Boolean)
        val isContinueClicked: Boolean
        fun setIsContinueClicked(isClicked: Boolean)
        fun startLocationListener(context: Context)
        fun stopLocationListener(context: Context)
        fun handleContinueClick()
    }
}
