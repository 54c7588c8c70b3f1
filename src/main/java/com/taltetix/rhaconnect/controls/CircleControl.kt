/*
 * Draws a centre disc with three translucent rings that grow outward as setStep advances.
 * onSizeChanged derives the disc radius, ring width and per-step increment from the view size.
 * setStep moves each ring and lowers its alpha, then invalidates, so onDraw only paints the
 * current state. All circles share one fill paint whose alpha is reset before each draw.
 */
package com.taltetix.rhaconnect.controls

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.taltetix.rhaconnect.R

class CircleControl : View {
    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView(context)
    }

    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f
    private var ringWidth = 0f
    private var ringInc = 0f

    private val ALPHA_RING0 = 64
    private val ALPHA_RING1 = 48
    private val ALPHA_RING2 = 32
    private val ALPHA_RING3 = 16

    /**
     * The ring alphas stay 0 until the first setStep, so before then only the centre disc shows,
     * at the full summed alpha of 160.
     */
    private var alpha1 = 0
    private var alpha2 = 0
    private var alpha3 = 0
    private var radius1 = 0f
    private var radius2 = 0f
    private var radius3 = 0f

    private var circlePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    private fun initView(context: Context) {
        circlePaint.style = Paint.Style.FILL
        circlePaint.color = resources.getColor(R.color.very_dark_grey, null);
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The disc radius is a sixth of the shorter side and each ring is as wide as the disc
        // radius: a 600px square gives a radius of 100, a centre of 300 and a ringInc of 1px per
        // step.
        radius = (Math.min(w, h) / 6.0f)
        centerX = (w / 2.0f)
        centerY = (h / 2.0f)
        ringWidth = radius
        ringInc = ringWidth / 100
        initRadius()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Forces a square view sized to the smaller of the two spec sizes.
        val measuredDim = Math.min(w, h)
        setMeasuredDimension(measuredDim, measuredDim)
    }

    private fun initRadius() {
        radius3 = radius + 3 * ringWidth
        radius2 = radius + 2 * ringWidth
        radius1 = radius + ringWidth
    }

    fun setStep(step: Int) {
        // Only the position within each cycle of 100 counts, so step 150 draws the same as step
        // 50.
        val inc = step % 100
        // Ring3. Alpha fades from 16 towards 0.
        radius3 = radius + 2 * ringWidth + (inc * ringInc)
        alpha3 = ALPHA_RING3 - (inc * ALPHA_RING3 / 100)

        // Ring2. Alpha fades from 32 towards 16.
        radius2 = radius + ringWidth + (inc * ringInc)
        alpha2 = ALPHA_RING2- (inc * ALPHA_RING2 / 200)

        // Ring1. Alpha fades from 48 towards 24.
        radius1 = radius + (inc * ringInc)
        alpha1 = ALPHA_RING1 - (inc * ALPHA_RING1 / 200)
        // At inc 50 with a radius of 100, the rings sit at 150, 250 and 350 with alphas 36, 24 and
        // 8.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        if (0f == radius) return

        // The largest ring is drawn first so the smaller, more opaque rings paint over it.
        drawAnimatedCircle(canvas, radius3, alpha3)
        drawAnimatedCircle(canvas, radius2, alpha2)
        drawAnimatedCircle(canvas, radius1, alpha1)
        drawFixedCircle(canvas)
    }

    private fun drawFixedCircle(canvas: Canvas) {
        // Always center circle.
        circlePaint.alpha = ALPHA_RING0 + ALPHA_RING1 + ALPHA_RING2 + ALPHA_RING3 - (alpha1 + alpha2 + alpha3)
        canvas.drawCircle(centerX, centerY, radius, circlePaint)
    }

    private fun drawAnimatedCircle(canvas: Canvas, circleRadius: Float, circleAlpha: Int) {
        circlePaint.alpha = circleAlpha
        canvas.drawCircle(centerX, centerY, circleRadius, circlePaint)
    }
}
