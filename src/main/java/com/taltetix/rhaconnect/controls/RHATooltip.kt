/*
 * A dismissible tooltip view that inflates its own layout, shows text and fades its container in
 * or out by animating alpha. Tapping the cross starts a fade-out and then runs the registered
 * callback, which does nothing until setCallback replaces it. Both fades first call show() on the
 * container, and only a fade-out calls gone() on it when the animation ends.
 */
package com.taltetix.rhaconnect.controls

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.utils.AnimationListener
import com.taltetix.rhaconnect.utils.gone
import com.taltetix.rhaconnect.utils.show

class RHATooltip(context: Context, attributeSet: AttributeSet) : LinearLayout(context, attributeSet) {

    /**
     * Starts as an empty lambda, so the cross can be tapped before any callback is set.
     */
    private var callback: () -> Unit = {}

    init {
        inflate(context, R.layout.tooltip_view, this)

        findViewById<ImageView>(R.id.tooltip_cross).setOnClickListener {
            fadeOut()
            // Runs right after the fade-out starts, not when it ends.
            callback()
        }
    }

    fun setText(text: String) {
        findViewById<TextView>(R.id.tooltip_text).text = text
    }

    fun setCallback(callback: () -> Unit) {
        this.callback = callback
    }

    /**
     * Fades in over 500 ms by default, slower than the 200 ms default fade-out.
     */
    fun fadeIn(animationLength: Long = 500L) {
        animateTooltip(false, animationLength, 1.0f)
    }

    fun fadeOut(animationLength: Long = 200L) {
        animateTooltip(true, animationLength, 0.0f)
    }

    private fun animateTooltip(
        hideTooltip: Boolean,
        animationLength: Long,
        animationAlpha: Float
    ) {
        // Runs before every animation, so a container made gone by an earlier fade-out can fade
        // back in.
        findViewById<LinearLayout>(R.id.tooltip_container).show()

        findViewById<LinearLayout>(R.id.tooltip_container).animate()
            .setListener(object : AnimationListener() {
                override fun onAnimationEnd(animation: Animator?) {
                    // Remove the container from layout once it has faded out
                    if (hideTooltip) {
                        findViewById<LinearLayout>(R.id.tooltip_container).gone()
                    }
                }
            })
            .alpha(animationAlpha)
            .setDuration(animationLength)
            .setInterpolator(AccelerateInterpolator())
            .start()
    }
}
