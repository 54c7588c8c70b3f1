/*
 * Shows the options for one customisable function of a Bell device as a radio list. The title,
 * image, subtitle, option set and current setting all come from the host activity through
 * CustomizationInterface. onAttach captures the host as the callback and removes the fragment if
 * the host lacks that interface. onViewCreated builds the list from the callback and marks the
 * option whose value matches the stored setting. Packet-removal events are forwarded to the same
 * callback, while GAIA packets are declined.
 */
package com.taltetix.rhaconnect.activities.devices.bell

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.GaiaFragment
import com.taltetix.rhaconnect.controls.RHARadioGroup
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.orFalse

class BellCustomizationFragment : GaiaFragment() {
    private var activityCallback: CustomizationInterface? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement CustomizationInterface. If the cast fails, the error is logged
        // and the fragment removes itself, using commitAllowingStateLoss so the removal is not
        // rejected after the host's state has been saved.
        try {
            activityCallback = context as CustomizationInterface
        } catch (e: ClassCastException) {
            Tracking.logException(message = e.localizedMessage.orEmpty(), throwable = e)
            activity?.supportFragmentManager?.beginTransaction()?.remove(this@BellCustomizationFragment)
                ?.commitAllowingStateLoss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_custom_controls_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        activityCallback?.let { callback ->
            requireView().findViewById<TextView>(R.id.text_custom_options_title).text =
                callback.getMainTitle()
            requireView().findViewById<AppCompatImageView>(R.id.image_custom_function)
                .setImageDrawable(callback.getImage())
            requireView().findViewById<TextView>(R.id.text_custom_function).text =
                callback.getSubTitle()
            requireView().findViewById<AppCompatImageView>(R.id.options_back_button).setOnClickListener { callback.onBackPressed() }

            // Every option gets the same presetId (this button position), so the current choice is
            // marked by string resource id rather than by preset.
            val buttonPosition = callback.getButtonPosition()
            for (option in callback.getOptions()) {
                // Options with a description resource get the row layout with subtext. When
                // descriptionResId is null, the elvis branch adds a plain row instead.
                option.descriptionResId?.run {
                    requireView().findViewById<RHARadioGroup>(R.id.options_radio_button_group)
                        .addRHARadioButtonWithSubtext(
                            layoutInflater = layoutInflater,
                            layoutResId = R.layout.settings_component_radio_button_with_description,
                            stringResId = option.titleResId,
                            presetId = buttonPosition,
                            descriptionString = getString(option.descriptionResId!!),
                            callback = option.callback
                        )
                } ?: requireView().findViewById<RHARadioGroup>(R.id.options_radio_button_group)
                    .addRHARadioButton(
                        layoutInflater = layoutInflater,
                        layoutResId = R.layout.settings_component_radio_button,
                        stringResId = option.titleResId,
                        presetId = buttonPosition,
                        callback = option.callback
                    )

                // Marks this option as selected when the stored setting for this button position
                // equals the option's value.
                if (callback.getSettings(buttonPosition) == option.value) {
                    requireView().findViewById<RHARadioGroup>(R.id.options_radio_button_group)
                        .setRadioButtonByStringId(option.titleResId)
                }
            }
        } ?: Tracking.logException(
            message = "BellCustomizationFragment activityCallback is null"
        )
    }

    override fun onResume() {
        super.onResume()
        activity?.let {
            // The same screen name is passed both as the screen name and as the screen class
            // override.
            firebaseAnalytics()?.setCurrentScreen(
                it,
                Tracking.getScreenName("SETTINGS_CUSTOMISATION_FEATURE"),
                Tracking.getScreenName("SETTINGS_CUSTOMISATION_FEATURE")
            )
        }
    }

    /**
     * Returns false for every GAIA packet, so none is handled here.
     */
    override fun onReceiveGAIAPacket(data: ByteArray): Boolean {
        return false
    }

    /**
     * Delegates to the host callback. With no callback attached, the result is false.
     */
    override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
        return activityCallback?.onRemoveRHAPPacket(data).orFalse()
    }

    companion object {
        internal fun newInstance(): BellCustomizationFragment {
            return BellCustomizationFragment()
        }
    }
}
