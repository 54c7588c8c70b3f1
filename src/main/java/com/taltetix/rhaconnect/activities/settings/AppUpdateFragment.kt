package com.taltetix.rhaconnect.activities.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.settings.firmware.FirmwareBatteryFragmentInterface

/**
 * First step of the firmware update when the product manifest's minimumAppVersion is above the
 * app's own version: asks the user to update the app. The hosting activity's general button then
 * reads "Update app" and opens the store.
 */
class AppUpdateFragment : Fragment() {

    private var activityCallback: FirmwareBatteryFragmentInterface? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activityCallback = context as? FirmwareBatteryFragmentInterface
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_app_update, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activityCallback?.setActivityTitle()
        activityCallback?.setGeneralButtonText()
    }

    override fun onDetach() {
        super.onDetach()
        activityCallback = null
    }

    companion object {
        internal fun newInstance(): AppUpdateFragment = AppUpdateFragment()
    }
}
