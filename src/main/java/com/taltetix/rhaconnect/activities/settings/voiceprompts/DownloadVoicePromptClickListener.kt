/*
 * Handles the voice prompt download button. With a connection it asks the download fragment for
 * the selected prompt and swaps the button for a progress ring while downloading; without one it
 * shows the no-connection prompt.
 */
package com.taltetix.rhaconnect.activities.settings.voiceprompts

import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.controls.CircularDeterminateProgressBar
import com.taltetix.rhaconnect.utils.hide
import com.taltetix.rhaconnect.utils.show

internal class DownloadVoicePromptClickListener(val activity: VoicePromptsActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (activity.hasUserGotConnection) {
            activity.firmwareDownloadFragment.downloadCurrentlySelectedVoicePrompt { isDownloading ->
                if (activity.isFinishing) {
                    return@downloadCurrentlySelectedVoicePrompt
                }
                if (isDownloading) {
                    activity.findViewById<CircularDeterminateProgressBar>(R.id.contextual_action_bar_progress).show()
                    activity.findViewById<AppCompatImageView>(R.id.contextual_action_bar_download).hide()
                    // The button is disabled as well as hidden, so clicks are ignored while the
                    // download runs.
                    activity.findViewById<ImageView>(R.id.contextual_action_bar_download).isEnabled = false
                } else {
                    // When nothing is downloading, the activity puts the button views back.
                    activity.resetDownloadViews()
                }
            }
        } else {
            activity.showNoConnectionPrompt()
        }
    }
}
