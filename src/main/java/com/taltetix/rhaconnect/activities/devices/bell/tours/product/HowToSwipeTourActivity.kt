/*
 * Builds a one-page swipe tour from a single GenericTourFragment keyed by the device name plus
 * _how_to_swipe, then calls setupPages with the title. This activity reports no analytics screen.
 */
package com.taltetix.rhaconnect.activities.devices.bell.tours.product

import android.os.Bundle
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.bell.tours.GenericTourFragment
import com.taltetix.rhaconnect.activities.devices.common.TourBaseActivity
import com.taltetix.rhaconnect.devices.DeviceData

class HowToSwipeTourActivity : TourBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no device type set, the key text becomes null_how_to_swipe.
        fragmentList.add(
            GenericTourFragment.newInstance(
                "${DeviceData.deviceType?.deviceName}_how_to_swipe",
                R.string.how_to_swipe_heading_one,
                R.string.how_to_swipe_body_one
            )
        )

        setupPages(resources.getString(R.string.how_to_swipe_title))
    }
}
