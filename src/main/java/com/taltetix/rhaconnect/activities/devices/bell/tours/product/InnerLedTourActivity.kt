/*
 * Shows a fixed legend of the device's inner LED states inside the inherited settings screen.
 * onCreate sets the toolbar title, finds the options container and writes a bold introductory
 * paragraph. It then appends nine rows through addInnerLEDView, each pairing a title, a
 * description and an LED icon drawable. Rows appear top to bottom in call order, below the intro
 * text.
 */
package com.taltetix.rhaconnect.activities.devices.bell.tours.product

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.settings.SettingsMainActivity
import com.taltetix.rhaconnect.utils.addBoldText

class InnerLedTourActivity: SettingsMainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setToolbarTitle(resources.getString(R.string.inner_leds_title))
        // This lookup depends on the inherited layout, set during super.onCreate, containing
        // settings_main_layout_options. If it does not, the later calls on parent fail.
        val parent = findViewById<LinearLayout>(R.id.settings_main_layout_options)

        // getText keeps any styling spans in the resource, which getString would drop. The titles
        // use getString, so they are plain strings.
        parent.addBoldText(getText(R.string.inner_leds_body), styleId = R.style.Body2)

        addInnerLEDView(
            parent,
            getString(R.string.inner_leds_title_one),
            getText(R.string.inner_leds_body_one),
            R.drawable.led_red
        )

        addInnerLEDView(
            parent,
            getString(R.string.inner_leds_title_two),
            getText(R.string.inner_leds_body_two),
            R.drawable.led_white
        )

        addInnerLEDView(
            parent,
            getString(R.string.inner_leds_title_three),
            getText(R.string.inner_leds_body_three),
            R.drawable.led_flashing_red
        )

        addInnerLEDView(
            parent,
            getString(R.string.inner_leds_title_four),
            getText(R.string.inner_leds_body_four),
            R.drawable.led_flashing_blue
        )

        addInnerLEDView(
            parent,
            getString(R.string.inner_leds_title_five),
            getText(R.string.inner_leds_body_five),
            R.drawable.led_blue
        )

        addInnerLEDView(
            parent,
            getString(R.string.inner_leds_title_six),
            getText(R.string.inner_leds_body_six),
            R.drawable.led_blue_red
        )

        addInnerLEDView(
            parent,
            getString(R.string.inner_leds_title_seven),
            getText(R.string.inner_leds_body_seven),
            R.drawable.led_red_white
        )

        addInnerLEDView(
            parent,
            getString(R.string.inner_leds_title_eight),
            getText(R.string.inner_leds_body_eight),
            R.drawable.led_yellow_white
        )

        addInnerLEDView(
            parent,
            getString(R.string.inner_leds_title_nine),
            getText(R.string.inner_leds_body_nine),
            R.drawable.led_yellow_red
            )
    }

    private fun addInnerLEDView(parent: ViewGroup, title: String, subtext: CharSequence,
                                drawableId: Int){
        // The row is inflated with no root, so it stays detached until addView, which then gives
        // it the parent's default layout params.
        val child = layoutInflater.inflate(R.layout.inner_led_view, null)
        child.findViewById<TextView>(R.id.inner_text).text = title
        child.findViewById<TextView>(R.id.inner_subtext).text = subtext
        // The drawable is resolved through the row's own context, which comes from the activity's
        // layout inflater.
        child.findViewById<ImageView>(R.id.inner_icon).setImageDrawable(child.context.getDrawable(drawableId))
        parent.addView(child)
    }
}
