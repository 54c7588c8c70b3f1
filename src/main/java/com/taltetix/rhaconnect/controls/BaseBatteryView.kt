/*
 * Shared base for battery indicator views. Each constructor calls the matching LinearLayout
 * constructor and then the abstract initView, where subclasses set up content, paints and the
 * geometry fields held here.
 */
package com.taltetix.rhaconnect.controls

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.LinearLayout

abstract class BaseBatteryView : LinearLayout {
    val TAG = MainBatteryView::class.java.simpleName

    var percent = 100

    var lowBatteryPaint: Paint? = null
    var normalBatteryPaint: Paint? = null

    var originalBatteryHeight = 0f
    var originalBatteryWidth = 0f
    var batteryLeft = 0f
    var batteryTop = 0f

    var budName = ""

    /**
     * initView runs from the base constructor after these base properties are initialised but
     * before any subclass property initialisers, so a subclass's initView must not rely on its own
     * initialised fields.
     */
    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView(context)
    }

    abstract fun initView(context: Context)

    /**
     * The default percent is -1, which CellBatteryView treats as no level to draw.
     */
    abstract fun setPercentage(
        percent: Int = -1,
        singleBud: Boolean = false
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val measuredWidth = measuredWidth
        val measuredHeight = measuredHeight
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    /**
     * Builds a paint in the given colour with a 1px stroke width and with anti-aliasing and
     * dithering turned on.
     */
    protected fun createPaint(color: Int): Paint {
        return Paint().apply {
            this.color = color
            strokeWidth = 1F
            isAntiAlias = true
            isDither = true
        }
    }

    companion object
}
