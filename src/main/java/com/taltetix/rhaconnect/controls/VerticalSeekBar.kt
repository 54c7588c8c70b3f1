/*
 * A SeekBar that is measured, sized and drawn rotated by 90 degrees so it runs vertically.
 * Measurement and size changes hand swapped width and height to the base class, and drawing
 * rotates the canvas before the base draws. Touches are turned into progress here from the y
 * coordinate instead of by the base class. A wrapper listener passes every callback on to the
 * client's listener, replacing the fromUser flag with this class's own flag, which touches set and
 * setProgress clears.
 */
package com.taltetix.rhaconnect.controls

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.SeekBar

import timber.log.Timber

class VerticalSeekBar : SeekBar {

    private var seekBarListener: SeekBar.OnSeekBarChangeListener? = null
    /**
     * Set true by touch handling and false by setProgress, then reported by the wrapper listener
     * in place of the base class's flag.
     */
    private var fromUser = false

    constructor(context: Context?) : super(context)

    constructor(
        context: Context?,
        attrs: AttributeSet?,
        defStyle: Int
    ) : super(context, attrs, defStyle)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    // Width and height are swapped because the bar is drawn rotated by 90 degrees
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(h, w, oldh, oldw)
    }

    @Synchronized
    override fun setProgress(progress: Int) {
        super.setProgress(progress)
        fromUser = false
        // Reapplies the swapped size to the base class after every progress change.
        onSizeChanged(width, height, 0, 0)
    }

    @Synchronized
    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec)
        // The base measured with swapped specs, so its result is swapped back; for a 40 by 300
        // spec it measures 300 by 40 and 40 by 300 is stored.
        setMeasuredDimension(measuredHeight, measuredWidth)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.rotate(-90f)
        canvas.translate(-height.toFloat(), 0f)
        super.onDraw(canvas)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled bar returns false, so the touch is not consumed.
        if (!isEnabled) return false

        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_MOVE -> {
                // Set before progress changes so the wrapper reports the change as a user one;
                // with max 100 and height 200, a touch at y 50 gives 100 - 25 = 75.
                fromUser = true
                // Top of the view is the maximum value
                progress = max - (max * event.y / height).toInt()
                onSizeChanged(width, height, 0, 0)
            }
        }
        // Returns true for every event while enabled, so the base SeekBar's own touch handling
        // never runs.
        return true
    }

    override fun setOnSeekBarChangeListener(listener: OnSeekBarChangeListener) {
        seekBarListener = listener
        // The client listener is stored and a wrapper is installed on the base class, so all
        // callbacks pass through VerticalSeekBarListener.
        super.setOnSeekBarChangeListener(VerticalSeekBarListener())
    }

    private inner class VerticalSeekBarListener : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(
            seekBar: SeekBar,
            progress: Int,
            fromUser: Boolean
        ) {
            Timber.d("VerticalSeekBar onProgressChanged fromUser $fromUser, progress $progress")
            // Forwards the outer class's fromUser field, not the parameter of the same name.
            seekBarListener?.onProgressChanged(seekBar, progress, this@VerticalSeekBar.fromUser)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            Timber.d("CustomEQBand onStartTrackingTouch selected")
            seekBarListener?.onStartTrackingTouch(seekBar)
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            Timber.d("CustomEQBand onStopTrackingTouch selected")
            seekBarListener?.onStopTrackingTouch(seekBar)
        }

    }
}
