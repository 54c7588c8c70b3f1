/*
 * Shows the pairing help screen. It inflates the layout, reports the screen view to analytics and
 * wires a button that opens the system Bluetooth settings. It also wires a cross that asks the
 * host activity to remove this fragment, and it swaps in a localised illustration. Each time the
 * fragment resumes it calls DeviceData.listenForCurrentlyConnectedDevice, so coming back from the
 * settings screen starts that listening again.
 */
package com.taltetix.rhaconnect.activities.scanning

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.appContext
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.getSupportedLanguages
import java.util.Locale

/**
 * onboarding. Screen asking user to turn on bluetooth and place their headphones in pairing mode
 */

class HowToConnectFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_how_to_connect, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            // The same tracked name is passed as both the screen name and the screen class.
            firebaseAnalytics()?.setCurrentScreen(it, Tracking.getScreenName("HOW_TO_PAIR"), Tracking.getScreenName("HOW_TO_PAIR"))
        }
        requireView().findViewById<TextView>(R.id.how_to_connect_settings_button).setOnClickListener { goToSettings() }
        requireView().findViewById<AppCompatImageView>(R.id.how_to_connect_cross).setOnClickListener { finishFragment() }
        localiseImage()
    }

    override fun onResume() {
        super.onResume()
        /**
         * We listen for the device state to see if a device is connected.
         */
        DeviceData.listenForCurrentlyConnectedDevice()
    }

    private fun goToSettings() {
        val intent = Intent()
        intent.action = android.provider.Settings.ACTION_BLUETOOTH_SETTINGS
        startActivity(intent)
    }

    /**
     * Checks if an image resource exists based on the locale
     * If it does, the displayed image is replaced.
     */
    private fun localiseImage() {
        try {
            // Example: on a device set to French the language is "fr", so if "fr" is in the
            // supported list the drawable image_onboarding_connect_fr is looked up.
            val language = Locale.getDefault().language

            // We don't need to replace the english image
            if (language != "en" && getSupportedLanguages().contains(language)) {
                val resourceName = "image_onboarding_connect_$language"
                // The drawable is found by name at runtime, so a language only needs a drawable
                // with the matching name to get its own image.
                val resourceId = resources.getIdentifier(resourceName, "drawable", appContext()?.packageName)
                requireView().findViewById<AppCompatImageView>(R.id.how_to_connect_image).setImageResource(resourceId)
            }
        } catch (exception: Exception) {
            // Any exception here, including one from requireView, is logged and leaves the default
            // image in place.
            Tracking.logException(message = "localiseImage - Failed to localise image", throwable = exception)
        }
    }

    private fun finishFragment() {
        // Only a ScanningActivity host can remove this fragment; under any other host the cross
        // does nothing.
        if (activity is ScanningActivity) {
            (activity as ScanningActivity).removeHowToConnectFragment()
        }
    }

    companion object {
        fun newInstance(): HowToConnectFragment {
            return HowToConnectFragment()
        }
    }
}
