/*
 * The home tab of the Maxwell earbuds: the shared earbud home screen (batteries, bud status, device
 * name, media controls) whose help icon opens the connected help screen.
 */
package com.taltetix.rhaconnect.activities.devices.maxwell

import com.taltetix.rhaconnect.activities.devices.earbud.EarbudHomeScreenFragment
import com.taltetix.rhaconnect.activities.settings.ConnectedHelpActivity

class MaxwellHomeScreenFragment : EarbudHomeScreenFragment() {
    companion object {
        internal fun newInstance(): MaxwellHomeScreenFragment = MaxwellHomeScreenFragment()
    }

    override fun onHelpClicked() {
        activityCallback?.startActivityEnterFromRight(ConnectedHelpActivity::class.java)
    }
}
