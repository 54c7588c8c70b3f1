/*
 * The home tab of the Bell earbuds: the shared earbud home screen (batteries, bud status, device
 * name, media controls) whose help icon opens the connected help screen.
 */
package com.taltetix.rhaconnect.activities.devices.bell

import com.taltetix.rhaconnect.activities.devices.earbud.EarbudHomeScreenFragment
import com.taltetix.rhaconnect.activities.settings.ConnectedHelpActivity

class BellHomeScreenFragment : EarbudHomeScreenFragment() {
    companion object {
        internal fun newInstance(): BellHomeScreenFragment = BellHomeScreenFragment()
    }

    override fun onHelpClicked() {
        activityCallback?.startActivityEnterFromRight(ConnectedHelpActivity::class.java)
    }
}
