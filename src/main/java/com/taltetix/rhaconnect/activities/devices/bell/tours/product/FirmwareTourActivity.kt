/*
 * Shows a single firmware guide page inside the settings options layout. It inflates a body view,
 * sets its text and appends it to that layout. It also loads a device-specific Lottie animation,
 * which plays whenever the screen resumes.
 */
package com.taltetix.rhaconnect.activities.devices.bell.tours.product

import android.os.Bundle
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView

import com.airbnb.lottie.LottieAnimationView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.FragmentBackPressedInterface
import com.taltetix.rhaconnect.activities.settings.SettingsMainActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.getLottieJson

class FirmwareTourActivity : SettingsMainActivity(), FragmentBackPressedInterface {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val title = resources.getString(R.string.firmware_title)
        setToolbarTitle(title)

        val layout = findViewById<LinearLayout>(R.id.settings_main_layout_options)
        // Inflated with no parent and then attached by addView, so the view joins the options list
        // after any rows already in that layout.
        val firmwareTourView = layoutInflater.inflate(
            R.layout.activity_firmware_tour, null
        )
        firmwareTourView.findViewById<AppCompatTextView>(R.id.firmware_tour_body).setText(R.string.firmware_tour_body)
        layout.addView(firmwareTourView)

        // The JSON is loaded from a name made of the device name plus _troubleshoot, and the same
        // string is passed as Lottie's cache key.
        val anim = getLottieJson("${DeviceData.deviceType?.deviceName}_troubleshoot")
        findViewById<LottieAnimationView>(R.id.firmware_tour_image)?.setAnimationFromJson(anim, anim)
    }

    override fun onResume() {
        super.onResume()
        firebaseAnalytics()?.setCurrentScreen(
            this,
            Tracking.getScreenName("FIRMWARE_PRODUCT_GUIDE"),
            Tracking.getScreenName("FIRMWARE_PRODUCT_GUIDE")
        )
        // Playing here rather than in onCreate starts the animation again each time the activity
        // comes back to the foreground.
        findViewById<LottieAnimationView>(R.id.firmware_tour_image).playAnimation()
    }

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
