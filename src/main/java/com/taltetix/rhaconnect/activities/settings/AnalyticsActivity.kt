/*
 * A screen with one switch row that turns analytics collection on or off. The stored
 * "trackAnalytics" preference, which defaults to true, is the source of truth. The switch starts
 * from it, and each tap on the row flips the stored value and passes it to Firebase. Resuming
 * reports the screen name.
 */
package com.taltetix.rhaconnect.activities.settings

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.ServiceActivity
import com.taltetix.rhaconnect.activities.contracts.AnalyticsContract
import com.taltetix.rhaconnect.activities.presenters.AnalyticsPresenter
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics

class AnalyticsActivity : ServiceActivity<AnalyticsContract.View, AnalyticsPresenter>(), AnalyticsContract.View{
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActivityView(R.layout.activity_analytics)
        setToolbarTitle(R.string.analytics_title)

        val aboutLayout = findViewById<View>(R.id.analytics_switch_layout)
        val subtext = aboutLayout.findViewById<TextView>(R.id.settings_text)
        subtext.text = getString(R.string.analytics_switch_title)

        val switch = aboutLayout.findViewById<SwitchCompat>(R.id.settings_switch)
        switch.isChecked = SharedPref.instance().readBool("trackAnalytics", true)

        aboutLayout.setOnClickListener {
            val switch = aboutLayout.findViewById<SwitchCompat>(R.id.settings_switch)
            // The new state is the inverse of the stored preference, not of the switch. For
            // example, a stored true makes the switch unchecked, and false is then written back.
            switch.isChecked = !SharedPref.instance().readBool("trackAnalytics", true)
            SharedPref.instance().write("trackAnalytics", aboutLayout.findViewById<SwitchCompat>(R.id.settings_switch).isChecked)
            // Reads back the value just written, so collection matches the preference. If
            // firebaseAnalytics() returns null, only the preference changes.
            firebaseAnalytics()?.setAnalyticsCollectionEnabled(SharedPref.instance().readBool("trackAnalytics", true))
        }

        findViewById<TextView>(R.id.analytic_subtext).text = getString(R.string.analytics_subtext)
    }

    override fun onResume() {
        super.onResume()
        firebaseAnalytics()?.setCurrentScreen(this,
            Tracking.getScreenName("HELP_ANALYTICS"), Tracking.getScreenName("HELP_ANALYTICS"))
    }

    override fun createPresenter(): AnalyticsPresenter {
        return AnalyticsPresenter()
    }
}
