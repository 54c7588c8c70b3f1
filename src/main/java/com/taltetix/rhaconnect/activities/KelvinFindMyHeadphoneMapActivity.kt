/*
 * For the Kelvin device, the map screen sends immediate alert level 2 to start the find alert and
 * level 0 to stop it.
 */
package com.taltetix.rhaconnect.activities

import com.taltetix.rhaconnect.find.FindMyHeadphonesMapActivity

class KelvinFindMyHeadphoneMapActivity : FindMyHeadphonesMapActivity() {

    override fun sendAlert() {
        presenter.service?.sendImmediateAlertLevel(2)
    }

    override fun cancelAlert() {
        presenter.service?.sendImmediateAlertLevel(0)
    }
}
