/*
 * Ring-shaped progress indicator: a dark circle outline with a white arc over it whose sweep
 * follows progress, where 1 is a full turn. Setting progress invalidates the view, and onDraw
 * recomputes the sweep each time from the geometry cached in onSizeChanged.
 */
package com.taltetix.rhaconnect.controls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.taltetix.rhaconnect.R

class CircularDeterminateProgressBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var centerX = 0f
    private var centerY = 0f

    private var radius = 0f

    private val backgroundWidth = 10f
    private val progressWidth = 10f

    private val backgroundPaint = Paint().apply {
        color = context.getColor(R.color.very_dark_grey)
        style = Paint.Style.STROKE
        strokeWidth = backgroundWidth
        isAntiAlias = true
    }

    private val progressPaint = Paint().apply {
        color = context.getColor(R.color.white)
        style = Paint.Style.STROKE
        strokeWidth = progressWidth
        isAntiAlias = true
    }

    var progress: Float = 0f
        set(value) {
            field = value
            invalidate()
        }

    private val oval = RectF()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        centerX = w / 2f
        centerY = h / 2f
        // The radius comes from the width alone. Pulling it in by the stroke width keeps the
        // centred stroke inside the view: a width of 200px gives a radius of 90 and a stroke that
        // reaches 95.
        radius = (centerX - progressWidth) // Subtract to keep within bounds

        oval.set(
            centerX - radius,
            centerY - radius,
            centerX + radius,
            centerY + radius
        )

        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Draw background circle
        canvas?.drawCircle(centerX, centerY, radius, backgroundPaint)
        // A start angle of 270 is the top, and a positive sweep runs clockwise: progress 0.25
        // sweeps 90 degrees to the right-hand side.
        canvas?.drawArc(oval, 270f, (progress * 360f), false, progressPaint)
    }
}
