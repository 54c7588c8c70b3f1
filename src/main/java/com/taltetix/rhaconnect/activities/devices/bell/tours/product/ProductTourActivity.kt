/*
 * Lists the product guide topics, each entry opening its own tour activity. When the current
 * device type reports that tours are unsupported, it calls notImplemented and closes at once. Back
 * presses pop any fragment on the back stack first. Only an empty stack leaves the screen.
 */
package com.taltetix.rhaconnect.activities.devices.bell.tours.product

import android.os.Bundle
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.FragmentBackPressedInterface
import com.taltetix.rhaconnect.activities.settings.SettingsMainActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.notImplemented
import com.taltetix.rhaconnect.utils.orTrue

class ProductTourActivity: SettingsMainActivity(), FragmentBackPressedInterface {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The return keeps the toolbar and entries from being built on an activity that is already
        // finishing.
        if (DeviceData.deviceType?.isProductTourSupported.orTrue().not()) {
            notImplemented()
            finish()
            return
        }

        setToolbarTitle(resources.getString(R.string.product_guide))

        addPairActivity(R.string.charging_title, activity = ChargingTourActivity::class.java)
        addPairActivity(R.string.pairing_title, activity = PairingTourActivity::class.java)
        addPairActivity(R.string.controls_title, activity = ControlsTourActivity::class.java)
        addPairActivity(R.string.case_title, activity = CaseTourActivity::class.java)
        addPairActivity(R.string.firmware_title, activity = FirmwareTourActivity::class.java)
    }

    /**
     * Back with fragments stacked removes only the top fragment and keeps the activity open. With
     * none stacked, the default back handling runs, followed by exit().
     */
    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        if (fragmentManager.backStackEntryCount == 0) {
            super.onBackPressed()
            exit()
        } else {
            fragmentManager.popBackStack()
        }
    }
}
