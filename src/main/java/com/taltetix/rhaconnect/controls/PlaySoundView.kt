/*
 * Toggles playing a sound from a single play/pause button. A click while idle opens a confirmation
 * dialog that cannot be dismissed, and only its positive button calls `playSound`. A click while
 * playing calls `stopSound`. Both methods flip `isPlaying`, run the callback supplied by the
 * owner, and swap the label and images. `updateDisconnectUI` detaches and hides the button while
 * disconnected, and reattaches it on reconnect.
 */
package com.taltetix.rhaconnect.controls

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.hide
import com.taltetix.rhaconnect.utils.show
import timber.log.Timber

class PlaySoundView(context: Context, attrs: AttributeSet) : ConstraintLayout(context, attrs),
    View.OnClickListener {
    /**
     * Read only by `onClick` to choose between confirming and stopping. Only `playSound` and
     * `stopSound` change it.
     */
    private var isPlaying = false
    /**
     * The empty defaults mean that playing or stopping before a callback is set only updates the
     * UI.
     */
    private var positiveCallback: () -> Unit = {}
    private var negativeCallback: () -> Unit = {}

    init {
        inflate(context, R.layout.alert_sound_view, this)
        findViewById<ImageView>(R.id.alert_sound_button).setOnClickListener(this)
    }

    fun setPositiveCallback(callback: () -> Unit) {
        positiveCallback = callback
    }

    fun setNegativeCallback(callback: () -> Unit) {
        negativeCallback = callback
    }

    /**
     * Records the tracking event and runs the owner's callback before changing the label and
     * images.
     */
    fun playSound() {
        Tracking.trackUserSelection(
            "FIND_MY_PLAY_SOUND_SELECTED",
            "FIND_MY_PLAY_SOUND_SELECTED")
        isPlaying = true
        positiveCallback.invoke()
        findViewById<TextView>(R.id.alert_sound_text).text =
            context.getString(R.string.play_sound_active_text)
        findViewById<ImageView>(R.id.alert_sound_button)
            .setImageResource(R.drawable.image_pause)
        findViewById<ImageView>(R.id.alert_sound_playing_indicator)
            .setImageResource(R.drawable.image_playing)
    }

    fun stopSound() {
        isPlaying = false
        negativeCallback.invoke()
        findViewById<TextView>(R.id.alert_sound_text).text =
            context.getString(R.string.play_sound_inactive_text)
        findViewById<ImageView>(R.id.alert_sound_button)
            .setImageResource(R.drawable.image_play)
        findViewById<ImageView>(R.id.alert_sound_playing_indicator)
            .setImageResource(R.drawable.image_not_playing)
    }

    fun updateDisconnectUI(isConnected: Boolean) {
        if (!isConnected) {
            Timber.d("updateDisconnectUI() connectionStatusChange Disconnected")
            // The listener is cleared as well as the button being hidden, so no click can reach
            // `onClick` while disconnected. The indicator is reset to the not-playing image.
            findViewById<ImageView>(R.id.alert_sound_button).setOnClickListener(null)
            findViewById<ImageView>(R.id.alert_sound_button).hide()
            findViewById<TextView>(R.id.alert_disconnect_text).show()
            findViewById<ImageView>(R.id.alert_sound_playing_indicator)
                .setImageResource(R.drawable.image_not_playing)
        } else {
            Timber.d("updateDisconnectUI() connectionStatusChange Connected")
            // Reattaches this view as the listener, since it was cleared on disconnect.
            findViewById<ImageView>(R.id.alert_sound_button).setOnClickListener(this)
            findViewById<ImageView>(R.id.alert_sound_button).show()
            findViewById<TextView>(R.id.alert_disconnect_text).hide()
        }
    }

    override fun onClick(v: View?) {
        if (!isPlaying) {
            // Playback starts only from the positive button; the negative button is given no
            // action here.
            RHADialog(context)
                .setDialogTitle(context.getString(R.string.play_sound_warning_title))
                .setTextBody(context.getString(R.string.play_sound_warning_body))
                .setPositiveButton(context.getString(R.string.play_sound_positive)) {playSound()}
                .setNegativeButton(context.getString(R.string.play_sound_negative))
                .setDismissable(false)
                .show()
        } else {
            stopSound()
        }
    }
}
