/*
 * Builds a five-page controls tour for the connected device and reports it to analytics as a
 * product guide screen. onCreate adds one GenericTourFragment per gesture to the inherited
 * fragmentList, each with a heading and body string resource. Only after all five are added does
 * it call setupPages with the tour title. onResume reports the screen each time the activity comes
 * back to the foreground.
 */
package com.taltetix.rhaconnect.activities.devices.bell.tours.product

import android.os.Bundle
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.bell.tours.GenericTourFragment
import com.taltetix.rhaconnect.activities.devices.common.TourBaseActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics

class GeneralTourActivity : TourBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Each key is the device name plus a gesture suffix, read from DeviceData when the
        // activity is created. With no device type set, the template yields text such as
        // null_press_hold.
        fragmentList.add(
            GenericTourFragment.newInstance(
                "${DeviceData.deviceType?.deviceName}_press_hold",
                R.string.general_heading_one,
                R.string.general_body_one
            )
        )
        fragmentList.add(
            GenericTourFragment.newInstance(
                "${DeviceData.deviceType?.deviceName}_press_hold_talk",
                R.string.general_heading_five,
                R.string.general_body_five
            )
        )
        fragmentList.add(
            GenericTourFragment.newInstance(
                "${DeviceData.deviceType?.deviceName}_1xtap",
                R.string.general_heading_two,
                R.string.general_body_two
            )
        )
        fragmentList.add(
            GenericTourFragment.newInstance(
                "${DeviceData.deviceType?.deviceName}_2xtap",
                R.string.general_heading_three,
                R.string.general_body_three
            )
        )
        fragmentList.add(
            GenericTourFragment.newInstance(
                "${DeviceData.deviceType?.deviceName}_swipe_back_forward",
                R.string.general_heading_four,
                R.string.general_body_four
            )
        )
        setupPages(resources.getString(R.string.general_title))
    }

    override fun onResume() {
        super.onResume()
        // The safe call skips reporting when firebaseAnalytics() returns null, and the same
        // Tracking name is passed as both the screen name and the screen class override.
        firebaseAnalytics()?.setCurrentScreen(
            this,
            Tracking.getScreenName("CONTROLS_PRODUCT_GUIDE"),
            Tracking.getScreenName("CONTROLS_PRODUCT_GUIDE")
        )
    }
}
