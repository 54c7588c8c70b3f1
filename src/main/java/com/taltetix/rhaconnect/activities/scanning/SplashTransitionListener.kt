/*
 * Completes the splash sequence when a transition ends. It moves the layout straight to the main
 * constraint set, fades in the controls, shows or hides the help-icon update badge and finishes
 * activity initialisation. One second later it runs the activity's delayed resume and sets both
 * the activity's startup flag and the shared DeviceData splash flag.
 */
package com.taltetix.rhaconnect.activities.scanning

import android.os.Handler
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionManager
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.show
import timber.log.Timber

class SplashTransitionListener(
    private val layout: ConstraintLayout,
    private val activity: ScanningActivity
) : Transition.TransitionListener {

    override fun onTransitionEnd(transition: Transition) {
        Timber.d("transitionListener End")
        val transitionAnim = ChangeBounds()
        // A 1 ms duration makes the switch to the main constraint set almost instant while still
        // going through TransitionManager.
        transitionAnim.duration = 1
        transitionAnim.interpolator = AccelerateDecelerateInterpolator()
        TransitionManager.beginDelayedTransition(layout, transitionAnim)

        activity.constraintSetMain.applyTo(layout)

        activity.fadeInControls()
        activity.findViewById<View>(R.id.help_icon_notification)?.apply {
            if (DownloadHelper.shouldUpdateAppVersion()) show() else visibility = View.GONE
        }

        activity.finishInitialisation()

        // Handler() is bound to the calling thread's looper. The 1000 ms delay starts only after
        // finishInitialisation has returned.
        Handler().postDelayed({
            activity.onDelayedResume()
            activity.hasStartupAnimationCompleted = true
            DeviceData.splashAnimationShown = true
        }, 1000L)
    }

    override fun onTransitionResume(transition: Transition) {}
    override fun onTransitionPause(transition: Transition) {}
    override fun onTransitionCancel(transition: Transition) {}

    override fun onTransitionStart(transition: Transition) {
        Timber.d("transitionListener Start")
    }
}
