/*
 * A help menu for when a device is connected, built with SettingsMainActivity's row helpers. It
 * adds an About row with an update badge and subtext, then FAQ, product guide, find-my-headphones
 * (left out in China builds) and a beta-only packet list. It stays registered on EventBus from
 * onCreate to onDestroy. When an app or product manifest download finishes, it rechecks the About
 * row's badge and subtext.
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
import com.taltetix.rhaconnect.activities.devices.bell.tours.product.ProductTourActivity
import com.taltetix.rhaconnect.activities.settings.debug.DebugPacketListActivity
import com.taltetix.rhaconnect.activities.settings.faq.FAQActivity
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.event.AppManifestDownloadEvent
import com.taltetix.rhaconnect.event.ProductManifestDownloadedEvent
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.show
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ConnectedHelpActivity : SettingsMainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (findViewById(R.id.base_toolbar) as RHAToolbar).setHidden(true)
        EventBus.getDefault().register(this)
        // The About row must be added first, because both event handlers find it as child 0 of the
        // options layout.
        val aboutIntent = Intent(this, SettingsAboutActivity::class.java)
        aboutIntent.putExtra("connected", true)
        // The flag is true if the device type reports a firmware update or the app is out of date.
        // With no device type, orFalse turns the null into false.
        addPairIntent(
            R.string.settings_main_about,
            null,
            getString(R.string.update_available),
            (DeviceData.deviceType?.shouldShowFirmwareUpdate().orFalse() || DownloadHelper.shouldUpdateAppVersion()),
            aboutIntent
        )
        addPairActivity(
            R.string.settings_main_faq,
            null,
            null,
            false,
            FAQActivity::class.java
        )
        addPairActivity(
            R.string.product_guide,
            null,
            null,
            false,
            ProductTourActivity::class.java
        )

        if (!DownloadHelper.isAppChinaBuild()) {
            addPairActivity(
                R.string.settings_main_find_my_headphones,
                null,
                null,
                false,
                DeviceData.protocolInterface.findMyHeadphonesOnboardingActivity
            )
        }
        //ONLY IN BETA BUILD
        if (BuildConfig.FLAVOR == "beta"){
            // This overload takes a literal title and no subtext argument.
            addPairActivity(
                "Message Packets",
                null,
                false,
                DebugPacketListActivity::class.java
            )
        }
    }

    override fun onResume() {
        super.onResume()
        firebaseAnalytics()?.setCurrentScreen(this,
            Tracking.getScreenName("HELP_CONNECTED"), Tracking.getScreenName("HELP_CONNECTED"))
        setToolbarTitle(resources.getString(R.string.settings_main_help_title))
    }

    @Subscribe
    fun onEventMainThread(event: AppManifestDownloadEvent) {
        // Every lookup is null-safe, so a missing layout or view is skipped without error. Adding
        // a row before About would update the wrong entry.
        findViewById<LinearLayout>(R.id.settings_main_layout_options)?.getChildAt(0)?.let {
            it.findViewById<ImageView>(R.id.settings_notification)?.apply {
                if ((DeviceData.deviceType?.shouldShowFirmwareUpdate().orFalse() || DownloadHelper.shouldUpdateAppVersion())) show() else visibility = View.GONE
            }
            it.findViewById<TextView>(R.id.settings_subtext)?.apply {
                // Uses the same update test as the badge, so the badge and subtext are always
                // shown or hidden together.
                if (DeviceData.deviceType?.shouldShowFirmwareUpdate().orFalse() || DownloadHelper.shouldUpdateAppVersion()) show() else visibility = View.GONE
            }
        }
    }

    @Subscribe
    fun onEventMainThread(event: ProductManifestDownloadedEvent) {
        // Same as the app-manifest handler, since either download can change whether an update is
        // available.
        findViewById<LinearLayout>(R.id.settings_main_layout_options)?.getChildAt(0)?.let {
            it.findViewById<ImageView>(R.id.settings_notification)?.apply {
                if ((DeviceData.deviceType?.shouldShowFirmwareUpdate().orFalse() || DownloadHelper.shouldUpdateAppVersion())) show() else visibility = View.GONE
            }
            it.findViewById<TextView>(R.id.settings_subtext)?.apply {
                if (DeviceData.deviceType?.shouldShowFirmwareUpdate().orFalse() || DownloadHelper.shouldUpdateAppVersion()) show() else visibility = View.GONE
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register call in onCreate, so the bus keeps no reference to the destroyed
        // activity.
        EventBus.getDefault().unregister(this)
    }
}
