/*
 * Builds the help menu shown before any headphones are connected, as a list of rows on top of
 * SettingsMainActivity with the toolbar hidden. onCreate adds an About row that carries an
 * app-update badge, then an FAQ row, then a find-my-headphones row outside China builds. In the
 * beta flavor only, it also adds transport rows for Bell and Kelvin. The activity stays registered
 * on the default EventBus from onCreate until onDestroy. When an AppManifestDownloadEvent arrives,
 * the About row's badge and subtext are shown or hidden again to match the latest update check.
 */
package com.taltetix.rhaconnect.activities.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.taltetix.rhaconnect.BuildConfig
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.BellTransportActivity
import com.taltetix.rhaconnect.activities.KelvinTransportActivity
import com.taltetix.rhaconnect.activities.scanning.ScanningActivity
import com.taltetix.rhaconnect.activities.settings.faq.FAQActivity
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.devices.RhaDeviceType
import com.taltetix.rhaconnect.event.AppManifestDownloadEvent
import com.taltetix.rhaconnect.find.FindMyHeadphonesOnboardingActivity
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.show
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class NoConnectionHelpActivity : SettingsMainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This registration is paired with the unregister in onDestroy, and the subscriber below
        // only receives events between the two.
        EventBus.getDefault().register(this)

        // Hide Toolbar
        val toolbar =
            findViewById<RHAToolbar>(R.id.base_toolbar)
        toolbar.setHidden(true)
        val aboutConnectionIntent =
            Intent(this, SettingsAboutActivity::class.java)
        aboutConnectionIntent.putExtra(SettingsAboutActivity.IS_CONNECTED, false)

        // The badge here reflects the update check at build time. The subscriber below re-runs the
        // same check when the app manifest download event arrives and finds this row at child
        // index 0, so it must stay the first row added.
        addPairIntent(R.string.settings_main_about,
            displaySubtextString = getString(R.string.update_available),
            showUpdateAvailable = DownloadHelper.shouldUpdateAppVersion(),
            intent = aboutConnectionIntent)
        addPairActivity(R.string.settings_main_faq, activity = FAQActivity::class.java)

        // The find-my-headphones row is offered only when isAppChinaBuild is false.
        if(!DownloadHelper.isAppChinaBuild()) {
            addPairActivity(
                R.string.settings_main_find_my_headphones,
                activity = FindMyHeadphonesOnboardingActivity::class.java
            )
        }

        // Each transport row appears only in the beta flavor and only when
        // ScanningActivity.transportMap holds "ble" or "bredr" under that device's trueName. A
        // missing entry gives null, which matches neither value, so no row is added.
        if (BuildConfig.FLAVOR == "beta") {
            val deviceType = RhaDeviceType.DEVICE_BELL.trueName
            val transportObject = ScanningActivity.transportMap.get(deviceType)
            if (transportObject == "ble" || transportObject == "bredr") {

                addPairActivity(
                    "Bell Bluetooth Transport",
                    activity = BellTransportActivity::class.java
                )
            }
        }
        // This is the same check as above, keyed by the Kelvin device's trueName instead of
        // Bell's.
        if (BuildConfig.FLAVOR == "beta") {
            val deviceType = RhaDeviceType.DEVICE_KELVIN.trueName
            val transportObject = ScanningActivity.transportMap.get(deviceType)
            if (transportObject == "ble" || transportObject == "bredr") {

                addPairActivity(
                    "Kelvin Bluetooth Transport",
                    activity = KelvinTransportActivity::class.java
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // firebaseAnalytics may return null, in which case no screen is recorded. The same tracked
        // name is passed as both the screen name and the screen class override.
        firebaseAnalytics()?.setCurrentScreen(
            this,
            Tracking.getScreenName("HELP_PRECONNECTION"),
            Tracking.getScreenName("HELP_PRECONNECTION")
        )
        val title = resources.getString(R.string.settings_main_help_title)
        setToolbarTitle(title)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onEventMainThread(event: AppManifestDownloadEvent) {
        val optionLinearLayout =
            findViewById<LinearLayout>(R.id.settings_main_layout_options)
        optionLinearLayout?.let {
            val child = it.getChildAt(0) // About, carries the app update notice
            child?.let {
                val updateNotice =
                    it.findViewById<ImageView>(R.id.settings_notification)
                updateNotice?.apply {
                    // The badge and the subtext follow the same shouldUpdateAppVersion result, so
                    // they appear and disappear together. Every lookup is null-safe, so a missing
                    // layout, row or view leaves the screen untouched.
                    if (DownloadHelper.shouldUpdateAppVersion()) {
                        show()
                    } else {
                        visibility = View.GONE
                    }
                }
                val subtext = it.findViewById<TextView>(R.id.settings_subtext)
                subtext?.apply {
                    if (DownloadHelper.shouldUpdateAppVersion()) {
                        show()
                    } else {
                        visibility = View.GONE
                    }
                }
            }
        }
    }
}
