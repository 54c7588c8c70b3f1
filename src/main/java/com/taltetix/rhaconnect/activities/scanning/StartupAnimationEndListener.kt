/*
 * When the startup Lottie animation ends, sets the view's layer type back to none and clears the
 * activity's manualRefresh flag.
 */
package com.taltetix.rhaconnect.activities.scanning

import android.animation.Animator
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.taltetix.rhaconnect.utils.AnimationListener

class StartupAnimationEndListener(private val view: LottieAnimationView, private val activity: ScanningActivity) : AnimationListener() {

    override fun onAnimationEnd(animation: Animator?) {
        view.setLayerType(View.LAYER_TYPE_NONE, null)
        activity.manualRefresh = false
    }
}
