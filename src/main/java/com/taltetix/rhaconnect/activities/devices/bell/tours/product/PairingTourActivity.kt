/*
 * Shows a two-page pairing guide using the common tour base activity. Pages are queued into
 * fragmentList before setupPages builds the pager with its title. Each resume reports the screen
 * to analytics.
 */
package com.taltetix.rhaconnect.activities.devices.bell.tours.product

import android.os.Bundle
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.bell.tours.GenericTourFragment
import com.taltetix.rhaconnect.activities.devices.common.TourBaseActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics

class PairingTourActivity : TourBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The asset key is built from the current device's name. If deviceType is null, the
        // template yields a key starting with "null_".
        fragmentList.add(GenericTourFragment.newInstance("${DeviceData.deviceType?.deviceName}_pairing_case",
            R.string.pairing_heading_one,
            R.string.pairing_body_one,
            true))

        fragmentList.add(GenericTourFragment.newInstance("${DeviceData.deviceType?.deviceName}_pairing_in_ear",
            R.string.pairing_heading_two,
            R.string.pairing_body_two,
            true))

        setupPages(resources.getString(R.string.pairing_title))
    }

    override fun onResume() {
        super.onResume()
        // This is skipped when firebaseAnalytics() returns null. The same tracked name is passed
        // for both the screen name and the class override.
        firebaseAnalytics()?.setCurrentScreen(
            this,
            Tracking.getScreenName("PAIRING_PRODUCT_GUIDE"),
            Tracking.getScreenName("PAIRING_PRODUCT_GUIDE"))
    }
}
