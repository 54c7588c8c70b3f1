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
            title = R.string.general_title,
            destination = GeneralTourActivity::class.java
        )
        addPairActivity(
            title = R.string.calls_title,
            destination = CallsTourActivity::class.java
        )
        addPairActivity(
            title = R.string.settings_main_standby_mode,
            destination = StandbyTourActivity::class.java
        )

        val deviceType = DeviceData.deviceType
        // The safe call yields null when no device type is set, and orFalse turns that into the
        // Boolean the if needs. The row is inserted between standby and swipe only when the device
        // reports Google Assistant support.
        if (deviceType?.hasGoogleAssistant().orFalse()) {
            addPairActivity(
                title = R.string.google_assistant_title,
                destination = GoogleAssistantTourActivity::class.java
            )
        }

        addPairActivity(
            title = R.string.how_to_swipe_title,
            destination = HowToSwipeTourActivity::class.java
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
