/*
 * Builds an explanatory screen about the outer LEDs: a bold intro text, then five rows, each with
 * a label and three LED images that stay as laid out, are dimmed, or pulse. One shared
 * ValueAnimator drives every pulsing LED, so they all fade in step. Views subscribe while the rows
 * are built, and onCreate starts the animator only after all rows exist. Under battery saver,
 * pulsing LEDs are held at half opacity and the animator never runs.
 */
package com.taltetix.rhaconnect.activities.devices.bell.tours.product

import android.animation.Animator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.settings.SettingsMainActivity
import com.taltetix.rhaconnect.utils.addBoldText

class OuterLedTourActivity : SettingsMainActivity() {

    /**
     * True when power save mode is on or PowerManager cannot be obtained. addAnimation reads it,
     * so onCreate sets it before any row is added.
     */
    private var batterySaverEnabled = false

    private val minMaxPvh = PropertyValuesHolder.ofFloat("minMax", 0.1f, 1.0f)
    private val maxMinPvh = PropertyValuesHolder.ofFloat("maxMin", 1.0f, 0.1f)
    /**
     * Both holders animate together, but animatedValue returns the first holder's value. The first
     * run therefore fades 1.0 to 0.1 over 400 ms, linearly because the interpolator is null.
     */
    private val valueAnimator = ValueAnimator.ofPropertyValuesHolder(maxMinPvh,
        minMaxPvh).apply {
        interpolator = null
        duration = 400
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                // Swapping the holders reverses the next run, for example 0.1 up to 1.0, then 1.0
                // down again. Restarting on every end gives an endless pulse between 0.1 and 1.0.
                setValues(values[1], values[0])
                start()
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val powerManager = getSystemService(POWER_SERVICE) as? PowerManager
        // Comparing with != false makes a null PowerManager count as saver on.
        batterySaverEnabled = powerManager?.isPowerSaveMode != false

        setToolbarTitle(resources.getString(R.string.outer_leds_title))

        val mainLayout = findViewById<LinearLayout>(R.id.settings_main_layout_options)
        mainLayout.addBoldText(getText(R.string.outer_leds_body),
            styleId = R.style.Body2)
        // The rows step down. Row two pulses LED three. Row three pulses LED two and dims three.
        // Row four pulses LED one and dims the other two. Row five dims all three.
        addOuterLEDView(mainLayout, getString(R.string.outer_leds_percentage_one))
        addOuterLEDView(mainLayout, getString(R.string.outer_leds_percentage_two), animThree = true)
        addOuterLEDView(mainLayout, getString(R.string.outer_leds_percentage_three), animTwo = true, threeOff = true)
        addOuterLEDView(mainLayout, getString(R.string.outer_leds_percentage_four), animOne = true, twoOff = true, threeOff = true)
        addOuterLEDView(mainLayout, getString(R.string.outer_leds_percentage_five),  oneOff = true, twoOff = true, threeOff = true)

        if (!batterySaverEnabled) {
            valueAnimator.start()
        }
    }

    override fun onDestroy() {
        // Listeners go first, because cancel() also calls onAnimationEnd, which would start a new run.
        valueAnimator.removeAllListeners()
        valueAnimator.removeAllUpdateListeners()
        valueAnimator.cancel()
        super.onDestroy()
    }

    private fun addOuterLEDView(group: ViewGroup, text: String, animOne: Boolean = false, animTwo: Boolean = false,
                                animThree: Boolean = false, oneOff: Boolean = false, twoOff: Boolean = false,
                                threeOff: Boolean = false) {
        val outerLedView =
            layoutInflater.inflate(R.layout.outer_led_view, null)
        outerLedView.findViewById<AppCompatTextView>(R.id.outer_led_text).apply {
            this.text = text
        }
        // An animate flag wins over the matching off flag. An LED with neither flag keeps the
        // layout's own alpha. The dim value 0.1 equals the pulse's lowest point.
        if (animOne) {
            outerLedView.findViewById<AppCompatImageView>(R.id.outer_led_one).addAnimation()
        } else if (oneOff) {
            outerLedView.findViewById<AppCompatImageView>(R.id.outer_led_one).apply {
                alpha = 0.1f
            }
        }
        if (animTwo) {
            outerLedView.findViewById<AppCompatImageView>(R.id.outer_led_two).addAnimation()
        } else if (twoOff) {
            outerLedView.findViewById<AppCompatImageView>(R.id.outer_led_two).apply {
                alpha = 0.1f
            }
        }
        if (animThree) {
            outerLedView.findViewById<AppCompatImageView>(R.id.outer_led_three).addAnimation()
        } else if (threeOff) {
            outerLedView.findViewById<AppCompatImageView>(R.id.outer_led_three).apply {
                alpha = 0.1f
            }
        }
        group.addView(outerLedView)
    }

    private fun View.addAnimation() {
        if (batterySaverEnabled) {
            alpha = 0.5f
        } else {
            // Each call adds another listener to the shared animator, and each listener copies the
            // current value into this view's alpha. A value that is not a Float sets alpha to 0.
            valueAnimator.addUpdateListener { animation ->
                alpha = animation.animatedValue as? Float ?: 0f
            }
        }
    }

    companion object

}
