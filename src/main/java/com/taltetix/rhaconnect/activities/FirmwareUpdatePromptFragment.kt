/*
 * Shows a prompt asking the user to update the headset firmware, either as an optional prompt or
 * as a required one. newInstance stores the dismissable flag in the fragment arguments, and
 * isDismissable reads it back. onAttach takes the hosting activity as the callback that launches
 * the update. onViewCreated then sets up the toolbar and button, and loads the image and texts by
 * resource names built from templates. Placeholders in those names are filled from
 * DeviceData.deviceType and the dismissable flag. If a resource is missing, the error is logged
 * and reported, and the fragment removes itself.
 */
package com.taltetix.rhaconnect.activities

import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.settings.FirmwareUpdatePromptInterface
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.getResId
import com.taltetix.rhaconnect.utils.getStringResourceByName
import com.taltetix.rhaconnect.utils.orZero
import com.taltetix.rhaconnect.utils.then

class FirmwareUpdatePromptFragment : Fragment() {

    companion object {

        /**
         * The flag is kept in the arguments bundle, so a fragment the system recreates still reads
         * the same value.
         */
        internal fun newInstance(isDismissable: Boolean = true): FirmwareUpdatePromptFragment {
            return FirmwareUpdatePromptFragment().apply {
                arguments = Bundle().apply { putBoolean("isDismissable", isDismissable) }
            }
        }
    }

    /**
     * Whether the prompt can be dismissed; otherwise the update is required
     */
    private val isDismissable get() = arguments?.getBoolean("isDismissable", true) ?: true

    /**
     * Set to true on the first tap of the update button and never reset here.
     */
    var buttonClicked = false

    /**
     * Set in onAttach and cleared in onDetach, so no reference to a detached activity is kept.
     */
    private var callback: FirmwareUpdatePromptInterface? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_update_firmware_prompt, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = requireView().findViewById<RHAToolbar>(R.id.update_firmware_fragment_toolbar)

        // The cross argument is the inverse of isDismissable, so a required prompt passes true
        // here.
        toolbar.setHidden(
            true,
            cross = !isDismissable,
        )

        // The removal uses commitAllowingStateLoss, so it still runs after the activity state is
        // saved.
        toolbar.setOnCrossClick {
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)
                ?.commitAllowingStateLoss()
        }

        toolbar.setText(getString(R.string.firmware_title))

        requireView().findViewById<TextView>(R.id.update_firmware_fragment_button)
            .setOnClickListener {
                buttonClicked = true
                // This call does nothing if the cast in onAttach failed and left the callback
                // null.
                callback?.startFirmwareActivity()
            }

        // The resource lookups below need a context; without one, only the toolbar and button are
        // set up.
        val context = context ?: return

        try {
            val thumbnailResourceReference =
                "{PRODUCT}_firmware_update_prompt".getReplacedTextReference()
            // For example, the "{PRODUCT}" template becomes a drawable name for the current
            // device.
            val thumbnailResourceId = getResId(
                context = context,
                resName = thumbnailResourceReference,
                type = "drawable"
            )

            requireView().findViewById<AppCompatImageView>(R.id.update_firmware_fragment_logo)
                .setImageDrawable(context.resources.getDrawable(thumbnailResourceId, null))

            // orZero turns a missing id into 0, and getString(0) throws
            // Resources.NotFoundException, which the catch below handles.
            requireView().findViewById<TextView>(R.id.update_firmware_fragment_title_text).text =
                getString(
                    getStringResourceByName(context, "firmware_update_{IS_REQUIRED}_title"
                        .getReplacedTextReference()).orZero()
                )

            requireView().findViewById<TextView>(R.id.update_firmware_fragment_body_text).text =
                getString(
                    getStringResourceByName(context, "firmware_update_{IS_REQUIRED}_{DEVICE_TYPE}_body"
                        .getReplacedTextReference()).orZero()
                )
        } catch (nfe: Resources.NotFoundException) {
            // A missing image or text removes the whole prompt instead of showing it half filled.
            Tracking.logException(message = nfe.localizedMessage.orEmpty(), throwable = nfe)

            RhaError.handleError(
                error = "App.Resource not found",
                errorType = RhaError.ErrorType.SOFT,
                0
            )

            activity?.supportFragmentManager?.beginTransaction()?.remove(this)
                ?.commitAllowingStateLoss()
        }

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // If the host does not implement FirmwareUpdatePromptInterface, the cast throws and
            // the fragment removes itself.
            callback = activity as FirmwareUpdatePromptInterface
        } catch (e: Exception) {
            Tracking.logException(message = e.localizedMessage.orEmpty(), throwable = e)
            RhaError.handleError("UX.Failed to display FirmwareUpdatePromptFragment", RhaError.ErrorType.SOFT, 0)
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)
                ?.commitAllowingStateLoss()
        }
    }

    override fun onDetach() {
        super.onDetach()
        callback = null
    }

    /**
     * Device placeholders are substituted first, then {IS_REQUIRED} is replaced:
     * "firmware_update_{IS_REQUIRED}_title" with isDismissable false gives
     * "firmware_update_required_title".
     */
    private fun String.getReplacedTextReference(): String {

        val unSubbedString = this

        DeviceData.deviceType?.let {
            val replacementString = isDismissable.then("optional") ?: "required"

            it.getCommonDeviceSubstitutedResourceReference(unSubbedString)?.let { substitutedString ->
                return substitutedString.replace("{IS_REQUIRED}", replacementString)
            }
        }

        // An empty string is returned when there is no device type or the device substitution
        // gives null.
        return ""
    }
}
