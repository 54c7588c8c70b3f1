/*
 * Hosts the credits screen: it sets the layout, asks its CreditsPresenter to build the credits,
 * titles the toolbar and wires its back and close buttons. The contract's initViews receives a
 * ready CreditsAdapter and attaches it to the list, and startActivityFromIntent lets the
 * contract's caller launch screens through this activity.
 */
package com.taltetix.rhaconnect.activities.settings.credits

import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.RecyclerView

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.ServiceActivity
import com.taltetix.rhaconnect.activities.contracts.CreditsContract
import com.taltetix.rhaconnect.activities.presenters.CreditsPresenter
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.activities.settings.SettingsAboutActivity
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics

class CreditsActivity : ServiceActivity<CreditsContract.View, CreditsPresenter>(), CreditsContract.View {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout is set before initCredits so that the recycler view and toolbar exist when
        // the presenter's work reaches initViews or the toolbar lookup below.
        setActivityView(R.layout.activity_credits)

        presenter.initCredits()
        val title = resources.getString(R.string.settings_general_credits)
        setToolbarTitle(title)

        findViewById<RHAToolbar>(R.id.base_toolbar).apply {
            setOnBackClick {
                onBackPressed()
            }

            setOnCrossClick {
                // Closing while no device is connected goes back to scanning, entering from the
                // left; with a connection it returns to the home screen.
                if (!SettingsAboutActivity.isConnected) {
                    startActivityEnterFromLeft(ScanningActivity::class.java)
                } else {
                    returnToHomeScreen()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so each return to this screen is logged again; firebaseAnalytics()
        // may give null, in which case nothing is logged.
        firebaseAnalytics()?.setCurrentScreen(this, Tracking.getScreenName("HELP_CREDITS"), Tracking.getScreenName("HELP_CREDITS"))
    }

    /**
     * Only attaches the adapter; this method sets no layout manager on the list.
     */
    override fun initViews(adapter: CreditsAdapter) {
        findViewById<RecyclerView>(R.id.credit_recyclerview).adapter = adapter
    }

    override fun createPresenter(): CreditsPresenter {
        return CreditsPresenter()
    }

    override fun startActivityFromIntent(intent: Intent) {
        startActivity(intent)
    }
}
