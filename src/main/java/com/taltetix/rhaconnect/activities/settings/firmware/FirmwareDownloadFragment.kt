/*
 * Hosts the firmware download list and its progress UI inside FirmwareUpdateVersionActivity. The
 * host is kept as activityCallback from attach to detach. onViewCreated builds the adapter from
 * the host's productInfo and asks the host to set the title, button text and current download. The
 * public progress methods update the bar and the info text.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.show

internal class FirmwareDownloadFragment : Fragment() {
    private var firmwareDownloadAdapter: FirmwareDownloadAdapter? = null
    private var activityCallback: FirmwareUpdateVersionActivity? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // The as? cast leaves activityCallback null for any other host, which turns every
            // later callback call into a no-op.
            activityCallback = context as? FirmwareUpdateVersionActivity
        } catch (e: ClassCastException) {
            Tracking.logException(message = e.localizedMessage ?: "", throwable = e)
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)
                ?.commitAllowingStateLoss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_firmware_recycler_with_progress, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without productInfo no adapter is created, and the list gets a null adapter.
        activityCallback?.productInfo?.let {
            firmwareDownloadAdapter = FirmwareDownloadAdapter(it)
        }

        requireView().findViewById<RecyclerView>(R.id.fragment_firmware_recyclerview).adapter =
            firmwareDownloadAdapter

        activityCallback?.setActivityTitle()
        activityCallback?.setGeneralButtonText()

        activityCallback?.handleCurrentDownload()

        // The no-Wi-Fi snackbar appears only when the activity is not finishing and the user has a
        // connection that is not Wi-Fi.
        if (!activity?.isFinishing.orFalse() && activityCallback?.hasUserGotConnection.orFalse()
            && !activityCallback?.isUserOnWifi.orFalse()
        ) {
            activityCallback?.handleNoWifiSnackbar()
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference so the fragment no longer holds the activity after detach.
        activityCallback = null
    }

    /**
     * Shows or hides the info text and the progress bar together. requireView throws if the view
     * does not exist.
     */
    fun shouldShowDownloadProgress(shouldShow: Boolean) {
        requireView().findViewById<TextView>(R.id.fragment_firmware_progress_info).apply {
            if (shouldShow) {
                show()
            } else {
                visibility = View.GONE
            }
        }

        requireView().findViewById<ProgressBar>(R.id.fragment_firmware_download_progress).apply {
            if (shouldShow) {
                show()
            } else {
                visibility = View.GONE
            }
        }
    }

    /**
     * The fraction is truncated, so 42.9 sets the bar to 42.
     */
    fun updateDownloadProgress(progress: Double) {
        requireView().findViewById<ProgressBar>(R.id.fragment_firmware_download_progress)
            .apply {
                setProgress(progress.toInt())
            }
    }

    fun updateDownloadProgressInfoText(hasConnection: Boolean) {
        // Posting to the main looper lets this be called from another thread. view? skips the
        // update if the view is gone by the time it runs.
        Handler(Looper.getMainLooper()).post {
            view?.findViewById<TextView>(R.id.fragment_firmware_progress_info)
                ?.apply {
                    text = getString(
                        if (hasConnection) {
                            R.string.update_downloading_firmware
                        } else {
                            R.string.update_downloading_no_connection_firmware
                        }
                    )
                }
        }
    }

    companion object {
        internal fun newInstance(): FirmwareDownloadFragment {
            return FirmwareDownloadFragment()
        }
    }
}
