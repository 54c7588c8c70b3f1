/*
 * Builds a three-page Google Assistant tour from the press-hold-talk, single-tap and double-tap
 * gestures, adding each GenericTourFragment to fragmentList before setupPages receives the title.
 * Its keys use the same device-name-plus-suffix scheme as the general controls tour, and onResume
 * logs the same product guide screen name.
 */
package com.taltetix.rhaconnect.activities.devices.bell.tours.product

import android.os.Bundle
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.bell.tours.GenericTourFragment
import com.taltetix.rhaconnect.activities.devices.common.TourBaseActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics

class GoogleAssistantTourActivity : TourBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Pages are appended in the order shown, so press-hold-talk comes first. A null device
        // type turns the key into null_press_hold_talk.
        fragmentList.add(
            GenericTourFragment.newInstance(
                "${DeviceData.deviceType?.deviceName}_press_hold_talk",
                R.string.google_assistant_heading_one,
                R.string.google_assistant_body_one
            )
        )
        fragmentList.add(
            GenericTourFragment.newInstance(
                "${DeviceData.deviceType?.deviceName}_1xtap",
                R.string.google_assistant_heading_two,
                R.string.google_assistant_body_two
            )
        )
        fragmentList.add(
            GenericTourFragment.newInstance(
                "${DeviceData.deviceType?.deviceName}_2xtap",
                R.string.google_assistant_heading_three,
                R.string.google_assistant_body_three
            )
        )
        setupPages(resources.getString(R.string.google_assistant_title))
    }

    override fun onResume() {
        super.onResume()
        // Reporting happens on every resume, not only on creation, and is skipped when no
        // analytics instance is returned.
        firebaseAnalytics()?.setCurrentScreen(
            this,
            Tracking.getScreenName("CONTROLS_PRODUCT_GUIDE"),
            Tracking.getScreenName("CONTROLS_PRODUCT_GUIDE")
        )
    }
}
