package com.taltetix.rhaconnect.activities.devices.common

import android.animation.Animator
import com.airbnb.lottie.LottieAnimationView
import com.taltetix.rhaconnect.utils.AnimationListener

class CommonEQFragmentAnimateNewLottieClosure1x1 internal constructor(private val view: LottieAnimationView) : AnimationListener() {
    override fun onAnimationEnd(animation: Animator?) {
        view.removeAllAnimatorListeners()
    }
}
