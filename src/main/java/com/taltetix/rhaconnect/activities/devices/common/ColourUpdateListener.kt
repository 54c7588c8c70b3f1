/*
 * Applies one frame of a colour animation to a single TextView. The text always takes the
 * "textColour" value, and the pair's Boolean decides which background layer is tinted and with
 * which animated value.
 */
package com.taltetix.rhaconnect.activities.devices.common

import android.animation.ValueAnimator
import android.graphics.drawable.LayerDrawable
import android.widget.TextView
import com.taltetix.rhaconnect.R

internal class ColourUpdateListener(private val item: Pair<TextView, Boolean>) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        (animator.getAnimatedValue("textColour") as? Int)?.let {
            item.first.setTextColor(it)
        }

        // A true flag tints the bordered layer with "backgroundColour", and false tints the
        // borderless layer with "noBackgroundColour". If the value is missing or the background is
        // not a LayerDrawable, the view is left unchanged.
        if (item.second) {
            (animator.getAnimatedValue("backgroundColour") as? Int)?.let {
                (item.first.background as? LayerDrawable)?.findDrawableByLayerId(R.id.solid_layer_border)?.current?.setTint(it)
            }
        } else {
            (animator.getAnimatedValue("noBackgroundColour") as? Int)?.let {
                (item.first.background as? LayerDrawable)?.findDrawableByLayerId(R.id.solid_layer_no_border)?.current?.setTint(it)
            }
        }
    }
}
