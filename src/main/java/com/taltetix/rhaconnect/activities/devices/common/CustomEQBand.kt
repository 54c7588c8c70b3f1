/*
 * One band of the custom equaliser: a gain slider (whole dB from minGain to maxGain) and a Q slider
 * (Q_MIN..Q_MAX in steps of Q_STEP) with their labels, and the fixed centre frequency. Values go to
 * and from the device in its units: gain x GAIN_FACTOR, Q x Q_FACTOR. The sliders only work while
 * music plays; when it starts the band sends its frequency and asks the device for gain and Q.
 */
package com.taltetix.rhaconnect.activities.devices.common

import android.widget.SeekBar
import android.widget.TextView
import kotlin.math.roundToInt

class CustomEQBand(
    freqText: TextView,
    private val gainSeekBar: SeekBar,
    private val qSeekBar: SeekBar,
    private val gainText: TextView,
    private val qText: TextView,
    private val band: Int,
    private val frequency: Int,
    q: Float,
    private val minGain: Float,
    maxGain: Float,
    private val listener: EQBandInterface
) {
    interface EQBandInterface {
        fun sendFrequency(band: Int, frequency: Int)
        fun getQ(band: Int)
        fun sendQ(band: Int, q: Int)
        fun getGain(band: Int)
        fun sendGain(band: Int, gain: Int, isOverWritable: Boolean)
    }

    /** Last gain (device units) the device reported or accepted. */
    private var lastGain = 0

    init {
        freqText.text = if (frequency >= 1000) "%.1f kHz".format(frequency / 1000f) else "$frequency Hz"
        gainSeekBar.max = (maxGain - minGain).roundToInt()
        qSeekBar.max = ((Q_MAX - Q_MIN) / Q_STEP).roundToInt()
        showGain(lastGain)
        showQ((q * Q_FACTOR).roundToInt())

        gainSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                gainText.text = "%.0f dB".format(minGain + progress)
                // The vertical slider reports drags only here, so each step is sent overwritable.
                if (fromUser) listener.sendGain(band, progressToGain(progress), true)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                listener.sendGain(band, progressToGain(seekBar.progress), false)
            }
        })

        qSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                qText.text = "%.1f".format(Q_MIN + progress * Q_STEP)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                listener.sendQ(band, ((Q_MIN + seekBar.progress * Q_STEP) * Q_FACTOR).roundToInt())
            }
        })

        playing(true)
    }

    fun playing(isPlaying: Boolean) {
        gainSeekBar.isEnabled = isPlaying
        qSeekBar.isEnabled = isPlaying
        if (isPlaying) {
            listener.sendFrequency(band, frequency)
            listener.getGain(band)
            listener.getQ(band)
        }
    }

    /** The device accepted a gain. */
    fun receiveGain(gain: Int) {
        lastGain = gain
    }

    /** The device refused the gain: show the last one it had. */
    fun setGainToLastValue() {
        showGain(lastGain)
    }

    /** The device reported its gain. */
    fun setGain(gain: Int) {
        lastGain = gain
        showGain(gain)
    }

    /** The device reported its Q. */
    fun setQ(q: Int) {
        showQ(q)
    }

    private fun progressToGain(progress: Int) = ((minGain + progress) * GAIN_FACTOR).roundToInt()

    private fun showGain(gain: Int) {
        gainSeekBar.progress = (gain.toFloat() / GAIN_FACTOR - minGain).roundToInt().coerceIn(0, gainSeekBar.max)
        gainText.text = "%.0f dB".format(minGain + gainSeekBar.progress)
    }

    private fun showQ(q: Int) {
        qSeekBar.progress = ((q.toFloat() / Q_FACTOR - Q_MIN) / Q_STEP).roundToInt().coerceIn(0, qSeekBar.max)
        qText.text = "%.1f".format(Q_MIN + qSeekBar.progress * Q_STEP)
    }

    companion object {
        const val GAIN_FACTOR = 60
        const val Q_FACTOR = 4096
        const val Q_MIN = 0.5f
        const val Q_MAX = 4.0f
        const val Q_STEP = 0.1f
    }
}
