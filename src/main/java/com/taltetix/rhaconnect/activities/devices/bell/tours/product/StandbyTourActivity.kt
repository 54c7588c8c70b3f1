/*
 * Shows a single-page guide to standby mode using the common tour base activity. The page is
 * queued before setupPages builds the pager. Each resume reports the screen to analytics.
 */
package com.taltetix.rhaconnect.activities.devices.bell.tours.product

import android.os.Bundle
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.bell.tours.GenericTourFragment
import com.taltetix.rhaconnect.activities.devices.common.TourBaseActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics

class StandbyTourActivity : TourBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A null deviceType produces an asset key starting with "null_".
        fragmentList.add(GenericTourFragment.newInstance("${DeviceData.deviceType?.deviceName}_press_hold_2_sec",
            R.string.standby_heading_one,
            R.string.standby_body_one))

        setupPages(resources.getString(R.string.settings_main_standby_mode))
    }

    override fun onResume() {
        super.onResume()
        // This is skipped when firebaseAnalytics() returns null.
        firebaseAnalytics()?.setCurrentScreen(
            this,
            Tracking.getScreenName("STANDBY_PRODUCT_GUIDE"),
            Tracking.getScreenName("STANDBY_PRODUCT_GUIDE"))
    }
}
