/*
 * Shows the Bluetooth permission step of onboarding and forwards its events to the hosting
 * OnboardingActivity. The host is captured on attach and cleared on detach, so every callback goes
 * through a nullable reference. When the view is created, the fragment wires the continue button
 * and registers itself as the current step. Each resume reports the screen for analytics and asks
 * the host to start its Bluetooth listener.
 */
package com.taltetix.rhaconnect.activities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics

class BluetoothPermissionFragment: Fragment() {

    private var activityCallback: OnboardingActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // If the host is not an OnboardingActivity, the cast fails. The exception is logged, a
        // hard error is raised, and the fragment removes itself; allowing state loss lets the
        // removal go through even after state has been saved.
        try {
            activityCallback = activity as OnboardingActivity
        } catch (e: ClassCastException) {
            Tracking.logException(message = e.localizedMessage.orEmpty(), throwable = e)
            RhaError.handleError("Ble.Failed to display Bluetooth Permissions screen", RhaError.ErrorType.HARD, 0)
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bluetooth_permission, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.bluetooth_permissions_continue_button).setOnClickListener {
             activityCallback?.handleContinueClick()
        }

        activityCallback?.setCurrentFragment(OnboardingActivity.CurrentFragment.BLUETOOTH)
    }

    override fun onResume() {
        super.onResume()

        activity?.apply {
            // The same screen name is passed both as the screen name and as the class override.
            firebaseAnalytics()?.setCurrentScreen(this,
                    Tracking.getScreenName("BLUETOOTH_PERMISSIONS"),
                    Tracking.getScreenName("BLUETOOTH_PERMISSIONS")
            )
        }

        activityCallback?.startBluetoothListener()
    }

    override fun onDetach() {
        super.onDetach()
        // Dropping the reference stops the fragment from holding on to the activity after detach.
        activityCallback = null
    }
}
