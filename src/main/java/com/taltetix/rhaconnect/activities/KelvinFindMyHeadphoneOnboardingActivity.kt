/*
 * The Kelvin onboarding screen drives the find alert the same way, sending level 2 to start it and
 * level 0 to cancel it.
 */
package com.taltetix.rhaconnect.activities

import com.taltetix.rhaconnect.find.FindMyHeadphonesOnboardingActivity

class KelvinFindMyHeadphoneOnboardingActivity : FindMyHeadphonesOnboardingActivity() {

    override fun sendAlert() {
        presenter.service?.sendImmediateAlertLevel(2)
    }

    override fun cancelAlert() {
        presenter.service?.sendImmediateAlertLevel(0)
    }
}
