/*
 * Lists two rows under the case title, each opening an LED tour activity. The toolbar's cross goes
 * straight back to the home screen, while back presses first unwind any fragment back stack.
 */
package com.taltetix.rhaconnect.activities.devices.bell.tours.product

import android.os.Bundle

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.FragmentBackPressedInterface
import com.taltetix.rhaconnect.activities.settings.SettingsMainActivity
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics

/**
 * Holds options allowing the user to access [OuterLedTourActivity] or [InnerLedTourActivity].
 */
class CaseTourActivity : SettingsMainActivity(), FragmentBackPressedInterface {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title = resources.getString(R.string.case_title)
        setToolbarTitle(title)

        addPairActivity(
            stringResId = R.string.outer_leds_title,
            activity = OuterLedTourActivity::class.java
        )
        addPairActivity(
            stringResId = R.string.inner_leds_title,
            activity = InnerLedTourActivity::class.java
        )

        // The cross skips the back-stack unwinding that onBackPressed performs.
        findViewById<RHAToolbar>(R.id.base_toolbar).setOnCrossClick { returnToHomeScreen() }
    }

    override fun onResume() {
        super.onResume()
        firebaseAnalytics()?.setCurrentScreen(
            this,
            Tracking.getScreenName("CASE_PRODUCT_GUIDE"),
            Tracking.getScreenName("CASE_PRODUCT_GUIDE")
        )
    }

    /**
     * With fragments on the back stack, one back press pops only the top entry. Once the count is
     * zero, the default handling runs and exit follows it, so two stacked fragments take three
     * presses to leave.
     */
    override fun onBackPressed() {
        supportFragmentManager.run {
            if (backStackEntryCount == 0) {
                super.onBackPressed()
                exit()
            } else {
                popBackStack()
            }
        }
    }
}
