/*
 * Small single-cell battery gauge whose fill is an ImageView inside an inflated layout. initView
 * inflates the layout, then records the image's full size and position. It does this at once if
 * the image is already laid out, or otherwise on its first layout change. setPercentage narrows
 * the image in proportion to the level and recolours it, but changes nothing until the width has
 * been captured. setFirmwareUpdateCellColour only recolours the cell, and a later setPercentage
 * call recolours it again.
 */
package com.taltetix.rhaconnect.controls

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.core.view.ViewCompat

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.utils.then

class CellBatteryView : BaseBatteryView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun initView(context: Context) {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        // This lets onDraw run for this view, because a LinearLayout skips drawing by default.
        setWillNotDraw(false)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with this view as the root attaches the layout's views as children, so the
        // findViewById calls below find the battery image.
        inflater.inflate(R.layout.custom_small_battery_control, this)

        lowBatteryPaint = createPaint(context.getColor(R.color.coral_pink))
        normalBatteryPaint = createPaint(context.getColor(R.color.dark_grey))

        val targetView = findViewById<ImageView>(R.id.custom_battery_level_image)

        if (ViewCompat.isLaidOut(targetView) && !targetView.isLayoutRequested) {
            // The view has already been laid out, so the bounds are
            // immediately available. This code runs immediately.
            originalBatteryHeight = findViewById<ImageView>(R.id.custom_battery_level_image).height.toFloat()
            originalBatteryWidth = findViewById<ImageView>(R.id.custom_battery_level_image).width.toFloat()
            batteryLeft = findViewById<ImageView>(R.id.custom_battery_level_image).left.toFloat()
            batteryTop = findViewById<ImageView>(R.id.custom_battery_level_image).top.toFloat()
        } else {
            // The view has not been laid out yet. Wait for layout pass.
            // This code runs after layout is complete.
            targetView.addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // The listener is removed on its first call so the stored geometry stays the
                    // full-size bounds. Otherwise the narrower width that setPercentage later sets
                    // would overwrite it.
                    v.removeOnLayoutChangeListener(this)

                    originalBatteryHeight = findViewById<ImageView>(R.id.custom_battery_level_image).height.toFloat()
                    originalBatteryWidth = findViewById<ImageView>(R.id.custom_battery_level_image).width.toFloat()
                    batteryLeft = findViewById<ImageView>(R.id.custom_battery_level_image).left.toFloat()
                    batteryTop = findViewById<ImageView>(R.id.custom_battery_level_image).top.toFloat()

                    // A level set before this first layout gets its width now; the colour it was
                    // given stays.
                    if (-1 != percent) {
                        v.layoutParams.width = originalBatteryWidth.toInt() * percent / 100
                        v.post { v.requestLayout() }
                    }
                }
            })
        }
    }

    override fun setPercentage(
        percent: Int,
        singleBud: Boolean
    ) {
        this.percent = percent

        val updatedPercent =
            (percent == -1).then(0) ?: percent

        // Returns before resizing when the full width is still 0 or the level is -1, so the new
        // percent is stored and, with a width still to come, applied at the first layout.
        if (0F == originalBatteryWidth || -1 == percent) return

        // The width is multiplied before it is divided, so the integer result is truncated only
        // once: a 120px cell at 37% gives 120 * 37 / 100 = 44px.
        val newWidth: Int = originalBatteryWidth.toInt() * updatedPercent / 100

        findViewById<ImageView>(R.id.custom_battery_level_image).layoutParams.width = newWidth

        // The colour switches at a level of 50: dark grey at 50 or more, coral pink below it.
        val colour = context.getColor(
            (updatedPercent >= 50).then(R.color.dark_grey) ?: R.color.coral_pink
        )

        findViewById<ImageView>(R.id.custom_battery_level_image).setBackgroundColor(colour)
        // A change to the layout params takes effect only after a new layout pass, so
        // requestLayout is needed.
        findViewById<ImageView>(R.id.custom_battery_level_image).requestLayout()
    }

    fun setFirmwareUpdateCellColour(isBelowThreshold: Boolean) {
        findViewById<ImageView>(R.id.custom_battery_level_image).setBackgroundColor(
            context.getColor(
                isBelowThreshold.then(
                    R.color.coral_pink
                ) ?: R.color.grey
            )
        )
    }

    companion object
}
