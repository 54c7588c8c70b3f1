/*
 * Drives the level slider (R.id.radioButtonSeekBar) inside one row of the ANC radio group. The
 * SeekBar runs from 0 to maxProgress - minProgress and shows levels minProgress..maxProgress. When
 * the user lets go of the slider, the new level is cached and sent. A device reply (setLevel) or an
 * acknowledgement of the sent level (setCurrentLevel) makes it the confirmed level, and an error
 * (errorLevel) puts the slider back on the last confirmed level and resets the ANC controls.
 */
package com.taltetix.rhaconnect.activities.devices.common.seekbar

import android.view.View
import android.widget.SeekBar
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.gone
import com.taltetix.rhaconnect.utils.show

class RhaSeekBar(
    private val maxProgress: Int,
    private val minProgress: Int,
    progress: Int,
    private val setAncControlCallback: () -> Unit,
    private val setEnvironmentLevelCallback: (Int) -> Unit,
    radioButton: View,
    seekBarId: Int,
    private val setCachedEnvLevelCallback: (Int) -> Unit
) {
    private val seekBar: SeekBar = radioButton.findViewById(seekBarId)
    private var confirmedLevel = progress
    private var sentLevel = progress

    init {
        seekBar.max = maxProgress - minProgress
        showLevel(progress)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                sentLevel = seekBar.progress + minProgress
                setCachedEnvLevelCallback(sentLevel)
                setEnvironmentLevelCallback(sentLevel)
            }
        })
    }

    fun handleSeekBarDisplay(isVisible: Boolean) {
        if (isVisible) seekBar.show() else seekBar.gone()
    }

    /** A level reported by the device. */
    fun setLevel(level: Int) {
        confirmedLevel = level
        sentLevel = level
        showLevel(level)
    }

    /** The device acknowledged the last level sent. */
    fun setCurrentLevel() {
        confirmedLevel = sentLevel
    }

    /** The device refused or failed the level: report it and go back to the confirmed level. */
    fun errorLevel(error: Int) {
        RhaError.handleError(error)
        sentLevel = confirmedLevel
        setCachedEnvLevelCallback(confirmedLevel)
        showLevel(confirmedLevel)
        setAncControlCallback()
    }

    private fun showLevel(level: Int) {
        seekBar.progress = level.coerceIn(minProgress, maxProgress) - minProgress
    }
}
