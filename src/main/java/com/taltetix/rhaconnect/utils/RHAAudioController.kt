/*
 * Connects the play/pause and skip buttons of a media control view to remote control commands, and
 * keeps the play/pause icon in step with playback. Each instance registers its view in one list
 * shared by all instances. Icon updates therefore reach every registered view until
 * removeMediaController drops it. In mock device mode, play/pause only flips a local flag and
 * swaps icons, without sending anything.
 */
package com.taltetix.rhaconnect.utils

import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Animatable
import android.graphics.drawable.LayerDrawable
import android.media.AudioManager
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.rhap.RemoteRhapManager
import com.taltetix.rhaconnect.rhap.handlers.RemoteRhapHandler
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

import timber.log.Timber

class RHAAudioController(
    private val callback: RemoteRhapManager.RhapManagerListener?,
    private val audioManager: AudioManager?,
    rhaMediaController: View,
    private val remoteRhapHandler: RemoteRhapHandler?
) : RemoteRhapManager.RhapManagerListener {

    /**
     * Used only in mock device mode. The flag belongs to each instance, but the views it updates
     * are shared by all instances.
     */
    private var mockIsPlaying: Boolean = false

    init {
        // The view is added before the icon is set at the end of init, so it is included in that
        // update. The list keeps duplicates, so a view added twice needs two removals.
        mediaControllers.add(rhaMediaController)
        val seekBack = rhaMediaController.findViewById<View>(R.id.mc_seek_back_layout)
        val seekForward = rhaMediaController.findViewById<View>(R.id.mc_seek_forward_layout)
        val playPause = rhaMediaController.findViewById<View>(R.id.mc_play_pause)

        playPause.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // This runs on every release, before the bounds check, so a release dragged off
                // the button is still tracked.
                Tracking.trackUserSelection(
                    "HOMESCREEN_CONTROLS_SELECTION",
                    "HOMESCREEN_PLAY_PAUSE_SELECTED"
                )
            }
            onPlayPauseTouch(v, event)
        }

        seekBack.setOnClickListener {
            Tracking.trackUserSelection(
                "HOMESCREEN_CONTROLS_SELECTION",
                "HOMESCREEN_SKIP_BACK_SELECTED"
            )
            onSeekBackwardsClick()
        }

        seekForward.setOnClickListener {
            Tracking.trackUserSelection(
                "HOMESCREEN_CONTROLS_SELECTION",
                "HOMESCREEN_SKIP_FORWARD_SELECTED"
            )
            onSeekForwardsClick()
        }

        // No explicit state is passed, so the icon follows the audio manager and does not animate.
        // In mock mode the flag starts false, which gives the play icon.
        if (!DeviceData.isMockDevice)
            setPlayPauseButton()
        else
            setMockPlayPauseButton()
    }

    fun removeMediaController(rhaMediaController: View) {
        mediaControllers.remove(rhaMediaController)
    }

    companion object {

        /**
         * This list is static, so it outlives each controller and keeps its views referenced until
         * they are removed.
         */
        private val mediaControllers = ArrayList<View>()
    }

    // Tints the button while pressed; toggles playback when released inside its bounds.
    private fun onPlayPauseTouch(play: View, motionEvent: MotionEvent): Boolean {
        val bounds = Rect()
        play.getGlobalVisibleRect(bounds)

        // Example: with bounds left 100 and right 200, a touch at rawX 250 is outside. The tint is
        // cleared and playback is not toggled.
        if (motionEvent.rawX < bounds.left ||
            motionEvent.rawX > bounds.right ||
            motionEvent.rawY < bounds.top ||
            motionEvent.rawY > bounds.bottom){
            (play as ImageView).clearColorFilter()
            return false
        }
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            (play as ImageView).clearColorFilter()
            if (!DeviceData.isMockDevice)
                onPlayPauseClick()
            else
                onMockPlayPauseClick()
            return false
        } else {
            appContext()?.run {
                (play as? ImageView)?.setColorFilter(ContextCompat.getColor(this, R.color.button_press_tint), PorterDuff.Mode.SRC_IN)
            }
            // Returning true consumes presses and moves inside the button, so the view's own touch
            // handling does not receive them.
            return true
        }
    }

    private fun onMockPlayPauseClick() {
        // Flips the flag and shows the icon for the new state; switching to playing shows the
        // pause icon. No command is sent to the device.
        val playPauseDrawable = if (mockIsPlaying) {
            Timber.d("mockPlayPause Pausing audio")
            mockIsPlaying = false
            appContext()?.let { ContextCompat.getDrawable(it, R.drawable.play_circle) }

        } else {
            Timber.d("mockPlayPause Playing audio")
            mockIsPlaying = true
            appContext()?.let { ContextCompat.getDrawable(it, R.drawable.pause_circle) }
        }
        mediaControllers.forEach {
            val playButton = it.findViewById<ImageView>(R.id.mc_play_pause)
            playButton.setImageDrawable(playPauseDrawable)
            // These casts are unchecked, unlike in setPlayPauseButton, so the icon must be a layer
            // drawable with an animatable play_pause_animation layer.
            val animation = playButton.drawable as LayerDrawable
            (animation.findDrawableByLayerId(R.id.play_pause_animation) as Animatable).start()
        }
    }

    fun onPlayPauseClick(isPaused: Boolean? = null) {
        // An explicit isPaused takes priority. Otherwise, music active on the phone means not
        // paused: paused is false, so a pause command is sent.
        val paused = isPaused ?: !audioManager?.isMusicActive.orFalse()
        if (paused) {
            Timber.d("onPlayPauseClick Playing audio")
            remoteRhapHandler?.sendControlCommand(DeviceData.protocolInterface.audioPlay.toInt())
        } else {
            Timber.d("onPlayPauseClick Pausing audio")
            remoteRhapHandler?.sendControlCommand(DeviceData.protocolInterface.audioPause.toInt())
        }
    }

    fun setPlayPauseButton(isPaused: Boolean? = null) {
        val paused = isPaused ?: !audioManager?.isMusicActive.orFalse()
        // The paused state shows the play icon, and the playing state shows the pause icon.
        val playPauseDrawable = if (paused) {
            Timber.d("setPlayPauseButton audio is paused so start playing music")
            appContext()?.let { ContextCompat.getDrawable(it, R.drawable.play_circle) }
        } else {
            Timber.d("setPlayPauseButton audio is playing so pausing music")
            appContext()?.let { ContextCompat.getDrawable(it, R.drawable.pause_circle) }
        }
        mediaControllers.forEach {
            val playButton = it.findViewById<ImageView>(R.id.mc_play_pause)
            playButton.setImageDrawable(playPauseDrawable)
            // The icon animates only when the caller passes the state explicitly.
            if (isPaused != null) {
                (playButton.drawable as? LayerDrawable)?.findDrawableByLayerId(R.id.play_pause_animation)
                    ?.let { animation ->
                        (animation as? Animatable)?.start()
                    }
            }
        }
    }

    private fun setMockPlayPauseButton() {
        // Shows the icon for the current flag without changing the flag or animating.
        val playPauseDrawable = if (mockIsPlaying) {
            Timber.d("setMockPlayPauseButton audio is playing so pausing music")
            appContext()?.let { ContextCompat.getDrawable(it, R.drawable.pause_circle) }
        } else {
            Timber.d("setMockPlayPauseButton audio is paused so start playing music")
            appContext()?.let { ContextCompat.getDrawable(it, R.drawable.play_circle) }
        }
        mediaControllers.forEach {
            val playButton = it.findViewById<ImageView>(R.id.mc_play_pause)
            playButton.setImageDrawable(playPauseDrawable)
        }
    }

    private fun onSeekForwardsClick() {
        Timber.d("onSeekForwardsClick Seek forwards")
        // Nothing is sent when no remote handler was given.
        remoteRhapHandler?.sendControlCommand(DeviceData.protocolInterface.audioSkipForward.toInt())
    }

    private fun onSeekBackwardsClick() {
        Timber.d("onSeekBackwardsClick Seek backwards")
        remoteRhapHandler?.sendControlCommand(DeviceData.protocolInterface.audioSkipBackward.toInt())
    }

    override fun sendRHAPPacket(
        packet: ByteArray?,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface?
    ): Boolean {
        // Delegates to the listener passed into the constructor; without a listener, no packet is
        // sent.
        return callback?.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface).orFalse()
    }

    override fun onRemoteControlNotSupported() {
    }
}
