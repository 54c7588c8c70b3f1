/*
 * Runs the firmware upload screen. On attach it requires the host activity to implement
 * FirmwareUpdateFragmentInterface and looks up resume and pause drawables named after the current
 * device type. When the activity is created, it either starts a real upgrade through that callback
 * or, for a mock device, runs a ten-second timer that reports progress and then completes the
 * upgrade. The host then calls updateDeviceImage, updateUploadProgressBar and updateUploadBodyText
 * to refresh the screen, so the view must exist when they are called. The callback is set in
 * onAttach and used by onActivityCreated and onViewCreated.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.appContext
import com.taltetix.rhaconnect.utils.getResId
import com.taltetix.rhaconnect.utils.orTrue

class FirmwareUpgradeFragment : Fragment() {

    /**
     * Both stay null until onAttach assigns them, and updateDeviceImage does nothing while either
     * one is null.
     */
    private var resumeImageResId: Int? = null
    private var pauseImageResId: Int? = null

    /**
     * Reading this before onAttach assigns it throws; if the cast fails it is never assigned and
     * the fragment removes itself.
     */
    private lateinit var activityCallback: FirmwareUpdateFragmentInterface

    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            activityCallback = activity as FirmwareUpdateFragmentInterface

            // A device named "x" gives the names "x_resume" and "x_pause"; a null deviceType puts
            // the text "null" in place of the name.
            val deviceName = DeviceData.deviceType?.deviceName

            val resumeString = "${deviceName}_resume"
            val pauseString = "${deviceName}_pause"

            resumeImageResId = getResId(context, resumeString, "drawable")
            pauseImageResId = getResId(context, pauseString, "drawable")

        } catch (ex: ClassCastException) {
            Tracking.logException(message = ex.localizedMessage.orEmpty(), throwable = ex)
            // Taken when the host does not implement the interface; allowing state loss lets the
            // removal commit even after the activity has saved its state.
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_firmware_upload, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Real devices start the upgrade through the host, while mock devices skip this and use
        // the timer below.
        if (DeviceData.isMockDevice.not()) {
            activityCallback.startUpgrade()
        }

        // Clears any earlier cancel flag and resets the upload UI before any progress is reported.
        activityCallback.isUpgradeCancelled(false)

        activityCallback.updateUploadUI(defaultUI = true)

        if (DeviceData.isMockDevice) {
            // Runs for 10000 ms and ticks every 100 ms; it is stored on the host through the
            // callback rather than in this fragment.
            activityCallback.mockTimer = object : CountDownTimer(10000, 100) {

                override fun onTick(millisUntilFinished: Long) {
                    // Elapsed time divided by 100 ms, so progress runs from about 0 to 100; for
                    // example, 7500 ms left gives (10000 - 7500) / 100 = 25.
                    val progress = (10000 - millisUntilFinished) / 100

                    activityCallback.updateProgress(progress.toDouble())
                }

                override fun onFinish() {
                    // Records the update as done before the host completes the upgrade.
                    SharedPref.instance().write("firmwareUpdated", true)

                    activityCallback.completeUpgrade()
                }
            }

            activityCallback.mockTimer?.start()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activityCallback.setActivityTitle()
    }

    fun updateDeviceImage(isUpgrading: Boolean) {
        // Both ids must be resolved, and a null app context leaves the image unchanged.
        if (resumeImageResId != null && pauseImageResId != null) {
            val context = appContext() ?: return

            // While upgrading, the resume drawable is shown; otherwise the pause drawable is
            // shown.
            if (isUpgrading) {
                resumeImageResId?.let {
                    val drawable = AppCompatResources.getDrawable(context, it)
                    // view!! throws if this is called before onCreateView or after the view is
                    // destroyed.
                    view!!.findViewById<AppCompatImageView>(R.id.firmware_upload_image).setImageDrawable(drawable)
                }
            } else {
                pauseImageResId?.let {
                    val drawable = AppCompatResources.getDrawable(context, it)
                    view!!.findViewById<AppCompatImageView>(R.id.firmware_upload_image).setImageDrawable(drawable)
                }
            }
        }
    }

    fun updateUploadProgressBar(currentProgress: Int) {
        // Has the same requirement as updateDeviceImage that the fragment's view exists.
        view!!.findViewById<ProgressBar>(R.id.firmware_upload_feature_update_progress).progress = currentProgress
    }

    fun updateUploadBodyText(text: String) {
        // The text is set only when the activity is neither finishing nor destroyed and the
        // fragment is still attached.
        if (!activity?.isFinishing.orTrue() && !activity?.isDestroyed.orTrue()) {
            if (isDetached) return

            view!!.findViewById<TextView>(R.id.firmware_upload_body).text = text
        }
    }

    companion object {
        internal fun newInstance(): FirmwareUpgradeFragment = FirmwareUpgradeFragment()
    }
}
