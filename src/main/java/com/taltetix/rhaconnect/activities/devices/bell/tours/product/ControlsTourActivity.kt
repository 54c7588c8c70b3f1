/*
 * Builds a menu of control tours, each row opening its tour activity through addPairActivity. It
 * has fixed rows for general, calls and standby, an optional Google Assistant row, and a final
 * swipe row. Back presses unwind the fragment back stack before leaving.
 */
package com.taltetix.rhaconnect.activities.devices.bell.tours.product

import android.os.Bundle

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.settings.SettingsMainActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.orFalse

/**
 * Presents 'control' options for the user to access via tour.
 * Shows Google Assistant option if the currently connected device possesses g.a. control.
 *
 */
class ControlsTourActivity : SettingsMainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title = resources.getString(R.string.controls_title)
        setToolbarTitle(title)

        addPairActivity(
            stringResId = R.string.general_title,
            activity = GeneralTourActivity::class.java
        )
        addPairActivity(
            stringResId = R.string.calls_title,
            activity = CallsTourActivity::class.java
        )
        addPairActivity(
            stringResId = R.string.settings_main_standby_mode,
            activity = StandbyTourActivity::class.java
        )

        val deviceType = DeviceData.deviceType
        // The safe call yields null when no device type is set, and orFalse turns that into the
        // Boolean the if needs. The row is inserted between standby and swipe only when the device
        // reports Google Assistant support.
        if (deviceType?.hasGoogleAssistant().orFalse()) {
            addPairActivity(
                stringResId = R.string.google_assistant_title,
                activity = GoogleAssistantTourActivity::class.java
            )
        }

        addPairActivity(
            stringResId = R.string.how_to_swipe_title,
            activity = HowToSwipeTourActivity::class.java
        )
    }

    override fun onResume() {
        super.onResume()
        firebaseAnalytics()?.setCurrentScreen(
            this,
            Tracking.getScreenName("CONTROLS_PRODUCT_GUIDE"),
            Tracking.getScreenName("CONTROLS_PRODUCT_GUIDE")
        )
    }

    /**
     * Pops one fragment per press while the back stack has entries. Only with an empty stack does
     * it run the default handling, followed by exit.
     */
    override fun onBackPressed() {
        supportFragmentManager.run {
            if (backStackEntryCount == 0) {
                super.onBackPressed()
                exit()
            } else {
                popBackStack()
            }
        }
    }
}
