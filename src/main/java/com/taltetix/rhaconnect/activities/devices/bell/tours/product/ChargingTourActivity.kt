/*
 * Builds a three-page charging tour whose animations are suffixed _charging, _wireless_charging
 * and _charge_case after the connected device's name. Each page has its own heading and body
 * strings, and the pages are handed to setupPages under the charging title.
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
 * Adds fragments to [fragmentList] to inform the user on how to charge the connected device.
 *
 */
class ChargingTourActivity : TourBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val deviceType = DeviceData.deviceType
        // All three pages pass wideAnimation = true, unlike the call tour pages, which leave that
        // argument out.
        fragmentList.add(
            GenericTourFragment.newInstance(
                animationPath = "${deviceType?.deviceName}_charging",
                textOperationResId = R.string.charging_heading_one,
                textFunctionsResId = R.string.charging_body_one,
                wideAnimation = true
            )
        )
        fragmentList.add(
            GenericTourFragment.newInstance(
                animationPath = "${deviceType?.deviceName}_wireless_charging",
                textOperationResId = R.string.charging_heading_two,
                textFunctionsResId = R.string.charging_body_two,
                wideAnimation = true
            )
        )
        fragmentList.add(
            GenericTourFragment.newInstance(
                animationPath = "${deviceType?.deviceName}_charge_case",
                textOperationResId = R.string.charging_heading_three,
                textFunctionsResId = R.string.charging_body_three,
                wideAnimation = true
            )
        )

        // Runs after all three add calls so the pages are already in fragmentList, since
        // setupPages receives only the title.
        setupPages(resources.getString(R.string.charging_title))
    }

    /**
     * Reports the charging guide screen name on each resume, using the same value for both the
     * screen name and the class override argument.
     */
    override fun onResume() {
        super.onResume()
        firebaseAnalytics()?.setCurrentScreen(
            this,
            Tracking.getScreenName("CHARGING_PRODUCT_GUIDE"),
            Tracking.getScreenName("CHARGING_PRODUCT_GUIDE")
        )
    }
}
