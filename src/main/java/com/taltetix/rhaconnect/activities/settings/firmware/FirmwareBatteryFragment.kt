/*
 * Shows the battery screen of the firmware update as a RecyclerView backed by
 * FirmwareBatteryAdapter, plus a text estimating the update time. newInstance stores an optional
 * language in the arguments, and onViewCreated passes it to the adapter, which keeps it for its
 * lifetime. The host, through FirmwareBatteryFragmentInterface, sets the title and button text and
 * supplies the file size; the notify methods forward battery refreshes to the adapter.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.show
import kotlin.math.roundToInt

class FirmwareBatteryFragment : Fragment() {

    /**
     * Null when the context does not implement the interface, or after detach; every use is a safe
     * call.
     */
    private var activityCallback: FirmwareBatteryFragmentInterface? = null
    /**
     * Set in onViewCreated; the notify methods throw if called before it.
     */
    private lateinit var firmwareBatteryAdapter: FirmwareBatteryAdapter
    private var language: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            activityCallback = context as? FirmwareBatteryFragmentInterface
        } catch (e: ClassCastException) {
            Tracking.logException(message = e.localizedMessage.orEmpty(), throwable = e)
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_firmware_recycler_with_progress, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Read before the adapter is built, since the adapter takes the language only in its
        // constructor.
        language = arguments?.getString("language", null)

        activityCallback?.setGeneralButtonText()
        firmwareBatteryAdapter = FirmwareBatteryAdapter(language)
        requireView().findViewById<RecyclerView>(R.id.fragment_firmware_recyclerview).adapter = firmwareBatteryAdapter
        activityCallback?.setActivityTitle()
        setInfoText()
    }

    override fun onDetach() {
        super.onDetach()
        activityCallback = null
    }

    fun notifyBatteryUpdate() {
        firmwareBatteryAdapter.updateBatteryCells()
    }

    fun notifyOnChargeUpdate() {
        firmwareBatteryAdapter.updateBudBatteryCells()
    }

    private fun setInfoText() {
        // Keeps only digits and dots, treats the number as bytes, converts to megabytes,
        // multiplies by 4, rounds, then scales by the protocol factor; "2097152" gives 2 MB, then
        // 8, times the factor.
        val fileSize = ((activityCallback?.getFileSize().orEmpty().replace(NON_NUMERIC_REGEX.toRegex(), "").toDouble() / 1024 / 1024) * 4).roundToInt() * DeviceData.protocolInterface.otaProgressMultiplicationFactor
        requireView().findViewById<TextView>(R.id.fragment_firmware_progress_info)?.show()
        // The number replaces the {MINUTES} placeholder, so it is shown as minutes.
        requireView().findViewById<TextView>(R.id.fragment_firmware_progress_info)?.text = resources.getString(R.string.update_battery_info_text).replace("{MINUTES}", "$fileSize")
    }

    companion object {
        const val NON_NUMERIC_REGEX = "[^\\d.]"

        internal fun newInstance(language: String? = null): FirmwareBatteryFragment =
                FirmwareBatteryFragment().apply {
                    arguments = Bundle().apply {
                        putString("language", language)
                    }
                }
    }
}
