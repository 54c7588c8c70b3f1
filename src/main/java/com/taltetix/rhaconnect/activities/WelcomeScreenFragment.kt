/*
 * Shows the onboarding welcome screen with a looping Lottie image and a continue button. The
 * button stores "welcomeShown" and calls the host activity's initialFragment(). While
 * DeviceData.splashAnimationShown is false, the controls are hidden and the layout jumps to a
 * start constraint set. After 250 ms it animates for 1000 ms to an end set, then snaps back to its
 * own constraints, fades the controls in and sets the flag. Otherwise the Lottie play is simply
 * scheduled. animationHandler holds the delayed play request, and onPause clears it.
 */
package com.taltetix.rhaconnect.activities

import android.animation.Animator
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionManager

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.AnimationListener
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.taltetix.rhaconnect.utils.getLottieJson

import timber.log.Timber

class WelcomeScreenFragment : Fragment() {
    /**
     * Assigned in onViewCreated by casting the host activity, which throws if the host is not an
     * OnboardingActivity.
     */
    lateinit var activityCallback: OnboardingActivity
    private var constraintLayout: ConstraintLayout? = null
    /**
     * Holds the layout's own constraints, captured before the splash starts and reapplied when it
     * ends.
     */
    internal val constraintSetMain = ConstraintSet()
    internal val constraintSetEnd = ConstraintSet()
    private val constraintSetStart = ConstraintSet()
    /**
     * The composition's original last frame, saved before playback is capped at frame 61 so the
     * loop can reach it again.
     */
    internal var defaultMaxFrame : Int? = null
    /**
     * Stays empty unless the splash path runs, in which case hiding and fading affect no views.
     */
    private var viewList = arrayOf<View>()
    private val animationHandler = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_onboarding_welcome, container, false)

    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The composition loads asynchronously and is set on the view only when its listener
        // fires, while playback is started separately with a 1000 ms delay.
        addWelcomeLottieAnimation()

        activityCallback = activity as OnboardingActivity

        view.findViewById<Button>(R.id.onboarding_permissions_continue_button).setOnClickListener {
            SharedPref.instance().write("welcomeShown", true)

            activityCallback.initialFragment()
        }

        // The flag is set only when the end transition finishes, so a view recreated before then
        // runs the splash again.
        if (!DeviceData.splashAnimationShown) {
            val lottieImage = view!!.findViewById<LottieAnimationView>(R.id.onboarding_welcome_image)
            val title = view!!.findViewById<TextView>(R.id.onboarding_permissions_title_text)
            val body = view!!.findViewById<TextView>(R.id.onboarding_permissions_main_text)
            val button = view!!.findViewById<Button>(R.id.onboarding_permissions_continue_button)
            viewList = arrayOf(lottieImage, title, body, button)

            startSplashAnimation()
        } else {
            startLottieAnimation()
        }
    }

    private fun startSplashAnimation() {
        hideControls()

        constraintLayout = view?.findViewById(R.id.welcomeStart)
        constraintLayout?.let {
            //copy current constraints
            constraintSetMain.clone(it)

            // Set the starting positions of the Views in your layout here.
            constraintSetStart.clone(context, R.layout.activity_welcome_start)

            // A 1 ms duration makes the jump to the start positions effectively instant.
            val changeBounds = ChangeBounds()
            changeBounds.duration = 1
            changeBounds.interpolator = AccelerateDecelerateInterpolator()

            TransitionManager.beginDelayedTransition(it, changeBounds)
            constraintSetStart.applyTo(it)

            // Set the end positions of the Views in your layout here.
            constraintSetEnd.clone(context, R.layout.activity_welcome_end)

            val transitionAnim = ChangeBounds()
            transitionAnim.duration = 1000
            transitionAnim.interpolator = AccelerateDecelerateInterpolator()

            // This uses a new Handler rather than animationHandler, so onPause does not cancel the
            // pending move to the end positions.
            Handler().postDelayed({
                TransitionManager.beginDelayedTransition(it, transitionAnim)
                constraintSetEnd.applyTo(it)
            }, 250L)

            // The listener is attached before the posted transition runs, so it receives the end
            // event.
            transitionAnim.addListener(object : Transition.TransitionListener {
                override fun onTransitionStart(transition: Transition) {
                    Timber.d("transitionListener Start")
                }

                override fun onTransitionEnd(transition: Transition) {
                    Timber.d("transitionListener End")

                    // Snaps back from the end positions to the layout's captured constraints
                    // before the controls fade in.
                    val changeBounds = ChangeBounds()
                    changeBounds.duration = 1
                    changeBounds.interpolator = AccelerateDecelerateInterpolator()

                    TransitionManager.beginDelayedTransition(it, changeBounds)
                    constraintSetMain.applyTo(it)

                    fadeInControls()
                    DeviceData.splashAnimationShown = true
                }

                override fun onTransitionCancel(transition: Transition) {}
                override fun onTransitionPause(transition: Transition) {}
                override fun onTransitionResume(transition: Transition) {}
            })
        }
    }

    private fun hideControls() {
        for (v: View in viewList) {
            v.alpha = 0F
        }
    }

    internal fun fadeInControls() {
        for (v: View in viewList) {
            Utils.handleViewForegroundFade(false,1F,0F,1000,v)
        }
        startLottieAnimation()
    }

    private fun addWelcomeLottieAnimation() {
        // If this fails, the failure is logged and reported as a soft error, and the image stays
        // without a composition.
        LottieCompositionFactory.fromJsonString(getLottieJson("welcome"), "welcome").addListener {
            view?.let {view ->
                val lottieAnimationView = view.findViewById<LottieAnimationView>(R.id.onboarding_welcome_image)
                lottieAnimationView?.run {
                    setComposition(it)
                    defaultMaxFrame = maxFrame.toInt()
                    // The intro plays only up to frame 61 on the first pass. For a 120-frame
                    // composition, the first pass plays frames 0 to 61 and later passes loop
                    // frames 62 to 120.
                    setMaxFrame(61)
                    addAnimatorListener(object : AnimationListener() {
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            // When the capped first pass ends, the range is widened to frames 62
                            // through the saved last frame, and playback restarts with infinite
                            // repeats.
                            setMaxFrame(defaultMaxFrame!!)
                            setMinFrame(62)
                            playAnimation()

                            // Set the new infinite repeat count
                            repeatCount = LottieDrawable.INFINITE
                        }
                    })
                }
            }
        }.addFailureListener { e ->
            Tracking.logException(message = e?.localizedMessage ?: "", throwable = e)
            RhaError.handleError("Ux.Animation failure",RhaError.ErrorType.SOFT, 0)
        }
    }

    private fun startLottieAnimation() {
        val lottieAnimationView = view!!.findViewById<LottieAnimationView>(R.id.onboarding_welcome_image)

        lottieAnimationView?.run {
            // Dropping any earlier pending request means repeated calls, from onViewCreated and
            // again from fadeInControls, queue only one delayed play.
            animationHandler.removeCallbacksAndMessages(null)
            animationHandler.postDelayed({
                playAnimation()
            }, 1000.toLong())

        } ?: run {
            // Reached only when the image view is missing from the layout.
            Tracking.logException(message = "WelcomeScreenFragment, Unable to start lottie animation")
            RhaError.handleError("Ux.Animation failure",RhaError.ErrorType.SOFT, 0)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops a delayed play from firing after the fragment is paused.
        animationHandler.removeCallbacksAndMessages(null)
    }

    companion object
}
