/*
 * When the Lottie view's animation ends, this removes every animator listener from that view,
 * itself included, so none of them fire on later runs.
 */
package com.taltetix.rhaconnect.activities.devices.common

import android.animation.Animator
import com.airbnb.lottie.LottieAnimationView
import com.taltetix.rhaconnect.utils.AnimationListener

class RemoveAnimatorListenersOnEnd internal constructor(private val view: LottieAnimationView) : AnimationListener() {
    override fun onAnimationEnd(animation: Animator?) {
        view.removeAllAnimatorListeners()
    }
}
