/*
 * Shows a two-page tour of call controls. Each page pairs a device-specific animation, named from
 * the device name plus a gesture suffix, with fixed heading and body strings. setupPages then
 * builds the pages under the calls title.
 */
package com.taltetix.rhaconnect.activities.devices.bell.tours.product

import android.os.Bundle

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.bell.tours.GenericTourFragment
import com.taltetix.rhaconnect.activities.devices.common.TourBaseActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics

/**
 * Adds fragments to [fragmentList] to communicate the controls available to the user during calls
 * on the currently connected device.
 *
 */
class CallsTourActivity : TourBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val deviceType = DeviceData.deviceType
        fragmentList.add(
            GenericTourFragment.newInstance(
                animationPath = "${deviceType?.deviceName}_1xtap",
                textOperationResId = R.string.call_heading_one,
                textFunctionsResId = R.string.call_body_one
            )
        )

        fragmentList.add(
            GenericTourFragment.newInstance(
                animationPath = "${deviceType?.deviceName}_press_hold_2_sec",
                textOperationResId = R.string.call_heading_two,
                textFunctionsResId = R.string.call_body_two
            )
        )

        setupPages(resources.getString(R.string.calls_title))
    }

    /**
     * The screen name is sent on every resume, so returning to this tour from another screen logs
     * it again. It reports the same controls screen name as ControlsTourActivity.
     */
    override fun onResume() {
        super.onResume()
        firebaseAnalytics()?.setCurrentScreen(
            this,
            Tracking.getScreenName("CONTROLS_PRODUCT_GUIDE"),
            Tracking.getScreenName("CONTROLS_PRODUCT_GUIDE")
        )
    }
}
