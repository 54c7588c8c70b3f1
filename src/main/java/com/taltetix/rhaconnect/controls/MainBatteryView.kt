/*
 * Draws a battery gauge with a text label, a level bar image whose width follows the charge, and a
 * battery icon. `initView` inflates the layout and records the level image's full width, height
 * and position, at once if it is already laid out, otherwise on its first layout pass.
 * `setPercentage` then updates the label and scales, colours and tints the images from that stored
 * width, so `setName` should be called first for the label to carry the name. Until the width has
 * been captured it is 0, so `setPercentage` changes only the label and the stored percent.
 */
package com.taltetix.rhaconnect.controls

import android.content.Context
import android.graphics.PorterDuff
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.view.ViewCompat
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.utils.then
import timber.log.Timber

class MainBatteryView : BaseBatteryView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun initView(context: Context) {
        orientation = VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        setWillNotDraw(false)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.custom_battery_control,
            this)
        lowBatteryPaint = createPaint(context.getColor(R.color.coral_pink))
        normalBatteryPaint = createPaint(context.getColor(R.color.grey))

        // The battery image size is only known once it has been laid out
        val batteryImage = findViewById<AppCompatImageView>(R.id.custom_battery_level_image)
        if (!ViewCompat.isLaidOut(batteryImage) || batteryImage.isLayoutRequested) {
            val listener = object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Removing the listener makes it fire once. `setPercentage` shrinks this same
                    // image, so a later layout pass would otherwise record the shrunk width as the
                    // full width.
                    v.removeOnLayoutChangeListener(this)
                    originalBatteryHeight = batteryImage.height.toFloat()
                    originalBatteryWidth = batteryImage.width.toFloat()
                    batteryLeft = batteryImage.left.toFloat()
                    batteryTop = batteryImage.top.toFloat()
                }
            }
            batteryImage.addOnLayoutChangeListener(listener)
        } else {
            originalBatteryHeight = batteryImage.height.toFloat()
            originalBatteryWidth = batteryImage.width.toFloat()
            batteryLeft = batteryImage.left.toFloat()
            batteryTop = batteryImage.top.toFloat()
        }
    }

    override fun setPercentage(percent: Int, singleBud: Boolean) {
        findViewById<TextView>(R.id.custom_battery_text).text = budName
        // -1 marks an empty battery. The label becomes the empty-battery string with its {NAME}
        // placeholder replaced by `budName`.
        if (percent == -1) {
            findViewById<TextView>(R.id.custom_battery_text).text =
                context.getString(R.string.bud_battery_empty)
                    .replace(
                        singleBud.then(
                            "{NAME} "
                        ) ?: "{NAME}", budName)
        } else {
            // The label is the bare percentage, e.g. "42%", if the `then` call yields a value.
            // When it yields null, the name is prefixed, e.g. "<name> 42%".
            findViewById<TextView>(R.id.custom_battery_text).text = singleBud.then("$percent%")
                ?: "${budName} ${percent}%"
        }

        this.percent = percent
        // Maps the -1 marker to 0 so the threshold comparisons below get a real level.
        val percentToUse = if (percent == -1) {
            0
        } else {
            percent
        }

        // Resizing is skipped while the full width is unknown (0) or the battery is empty (-1). In
        // that case the bar and icon keep their previous width and colours.
        if (0f == originalBatteryWidth) {
        } else if (percent == -1) {
        } else {
            // Integer arithmetic, multiplying before dividing to keep precision. For example, a
            // width of 200.7 and 37% gives 200 * 37 / 100 = 74 px.
            val width = (originalBatteryWidth.toInt() * percentToUse/ 100)
            Timber.d("setPercentage() percent $percent width $width, originalBatteryWidth $originalBatteryWidth")
            with(findViewById<AppCompatImageView>(R.id.custom_battery_level_image)) {
                val params = layoutParams
                params.width = width
                // A bar strictly below 10% is coral pink, e.g. 9% is pink while 10% stays grey.
                val color: Int = if (percentToUse < BATTERY_LOW_LEVEL) {
                    context.getColor(R.color.coral_pink)
                } else {
                    context.getColor(R.color.grey)
                }

                setBackgroundColor(color)
                // Needed so the new `layoutParams` width takes effect.
                requestLayout()
            }

            // The icon turns coral pink strictly below 5%. SRC_IN paints the icon's visible pixels
            // entirely in that colour.
            val iconColor: Int = if (percentToUse < BATTERY_VERY_LOW_LEVEL) {
                context.getColor(R.color.coral_pink)
            } else {
                context.getColor(R.color.black)
            }

            findViewById<AppCompatImageView>(R.id.custom_battery_image).setColorFilter(
                iconColor,
                PorterDuff.Mode.SRC_IN
            )
        }
    }

    fun setName(name: String) {
        budName = name
    }

    companion object {
        /**
         * There are two thresholds: 10 for the bar colour and 5 for the icon tint.
         */
        private const val BATTERY_LOW_LEVEL = 10
        private const val BATTERY_VERY_LOW_LEVEL = 5
    }
}
