/*
 * Runs when a new Lottie composition has loaded and swaps it into the fragment's
 * R.id.radio_fragment_lottie view. If that view is hidden, the fragment animates the new
 * composition at once. Otherwise the current animation is played backwards at triple speed, and
 * the new composition starts when that reverse run ends.
 */
package com.taltetix.rhaconnect.activities.devices.common

import android.animation.Animator
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieListener
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.utils.AnimationListener
import com.taltetix.rhaconnect.utils.isHidden
import com.taltetix.rhaconnect.utils.show

internal class ReversePreviousLottieListener(val fragment: CommonEQFragment, private val staticLottie : Boolean): LottieListener<LottieComposition> {
    override fun onResult(composition: LottieComposition) {
        // The swap is skipped once the fragment is no longer added, because requireView would
        // throw.
        if (fragment.isAdded) {
            if (fragment.requireView().findViewById<LottieAnimationView>(R.id.radio_fragment_lottie)
                    .isHidden()
            ) {
                fragment.animateNewLottie(composition, staticLottie)
            } else {
                fragment.requireView().findViewById<LottieAnimationView>(R.id.radio_fragment_lottie).show()
                fragment.requireView().findViewById<LottieAnimationView>(R.id.radio_fragment_lottie).speed = -3F
                fragment.requireView().findViewById<LottieAnimationView>(R.id.radio_fragment_lottie)
                    .addAnimatorListener(object : AnimationListener() {
                        // The composition that follows the reverse run is always started as
                        // non-static, whatever staticLottie was.
                        override fun onAnimationEnd(animation: Animator?) {
                            fragment.animateNewLottie(composition, false)
                        }
                    })
                // A static composition jumps the view to its last frame rather than playing the
                // reverse animation.
                if (staticLottie) {
                    fragment.requireView().findViewById<LottieAnimationView>(R.id.radio_fragment_lottie).progress = 1F
                } else {
                    fragment.requireView().findViewById<LottieAnimationView>(R.id.radio_fragment_lottie).playAnimation()
                }
            }
        }
    }
}
