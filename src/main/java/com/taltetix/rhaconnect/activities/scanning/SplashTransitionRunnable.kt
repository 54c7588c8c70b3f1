/*
 * Animates the layout into the activity's end constraint set with the given ChangeBounds.
 * beginDelayedTransition has to run before applyTo, or the constraint change would jump instead of
 * animating.
 */
package com.taltetix.rhaconnect.activities.scanning

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager

class SplashTransitionRunnable(
    private val layout: ConstraintLayout,
    private val transitionAnim: ChangeBounds,
    private val activity: ScanningActivity
) : Runnable {

    override fun run() {
        TransitionManager.beginDelayedTransition(layout, transitionAnim)
        activity.constraintSetEnd.applyTo(layout)
    }
}
