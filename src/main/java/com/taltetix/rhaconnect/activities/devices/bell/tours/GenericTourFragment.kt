/*
 * Shows one page of a tour: a title, a body text and a Lottie animation, all chosen by arguments
 * that newInstance packs into a Bundle. onCreate reads those arguments back into fields, and
 * onViewCreated applies them to the inflated page. The overridden playGif and pauseGif then start,
 * resume or pause the animation. When the arguments are missing or the texts cannot be set, the
 * fragment removes itself; a missing animation only leaves the animation view empty.
 */
package com.taltetix.rhaconnect.activities.devices.bell.tours

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.TourBaseFragment
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.getLottieJson

class GenericTourFragment: TourBaseFragment() {

    //data for fragment
    private var text1ResId = 0
    private var text2ResId = 0
    private var animPath: String? = null
    /**
     * When true, onViewCreated narrows the animation with side margins.
     */
    private var wideAnim = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //get data from arguments
        val args = arguments

        // Defaults apply per key when that key is absent: 0 for the text ids, a null path and a
        // normal width.
        if (args != null) {
            animPath = args.getString(ANIMATION_PATH, null)
            text1ResId = args.getInt(TEXT_OPERATION, 0)
            text2ResId = args.getInt(TEXT_FUNCTIONS, 0)
            wideAnim = args.getBoolean(ANIMATION_SIZE, false)
        }

        // commitAllowingStateLoss lets the removal go through even after state has been saved, at
        // the cost that the removal may not be kept on restore.
        if (args == null) {
            Tracking.logException(message = "GenericTourFragment onCreate arguments is null")
            //we cannot display this fragment without its arguments, report and remove fragment
            RhaError.handleError("No arguments for GenericTourFragment", RhaError.ErrorType.HARD, 0)
            this.activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_generic_tour_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A zero or invalid resource id makes setText throw, e.g. text1ResId left at its default
        // 0. The catch logs this and removes the page instead of crashing.
        try {
            //insert text into page
            requireView().findViewById<TextView>(R.id.generic_tour_title).setText(text1ResId)
            requireView().findViewById<TextView>(R.id.generic_tour_body).setText(text2ResId)
        } catch (e: Exception) {
            Tracking.logException(message = "Unable to get text for fragment", throwable = e)
            this.activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            return
        }

        //fetch animation from animPath
        val json = getLottieJson(animPath) ?: return

        //load animation
        requireView().findViewById<LottieAnimationView>(R.id.generic_tour_animation)?.setAnimationFromJson(json, json)

        //fix animation size if necessary
        if (wideAnim) {
            val anim = requireView().findViewById<LottieAnimationView>(R.id.generic_tour_animation)
            // Margins apply only if the layout params support them. The values are raw pixels, set
            // before the first layout pass.
            val params = anim.layoutParams as? ViewGroup.MarginLayoutParams
            params?.marginStart = 73
            params?.marginEnd = 73
        }
    }

    override fun onResume() {
        super.onResume()

        // Resumes rather than restarts, so coming back to the page continues the animation from
        // where pauseGif left it.
        playGif(false)
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host callback reference once the fragment is detached.
        activityCallback = null
    }

    /**
     * True restarts the animation from its first frame with playAnimation; false continues from
     * the current frame with resumeAnimation.
     */
    override fun playGif(isNewPage: Boolean) {
        if (isNewPage) {
            requireView().findViewById<LottieAnimationView>(R.id.generic_tour_animation)?.playAnimation()
        } else {
            requireView().findViewById<LottieAnimationView>(R.id.generic_tour_animation)?.resumeAnimation()
        }
    }

    override fun pauseGif() {
        requireView().findViewById<LottieAnimationView>(R.id.generic_tour_animation)?.pauseAnimation()
    }

    companion object {
        /**
         * These Bundle keys are shared by newInstance and onCreate; changing one side alone makes
         * onCreate fall back to its defaults.
         */
        private const val ANIMATION_PATH = "animation path"
        private const val TEXT_OPERATION = "text operation res id"
        private const val TEXT_FUNCTIONS = "text functions res id"
        private const val ANIMATION_SIZE = "animation size"

        //constructor for fragment
        fun newInstance(animationPath: String, textOperationResId: Int, textFunctionsResId: Int, wideAnimation: Boolean = false): GenericTourFragment {
            // The values go into arguments so they are restored with the fragment when the system
            // recreates it.
            val frag = GenericTourFragment()
            val args = Bundle()
            args.putString(ANIMATION_PATH, animationPath)
            args.putInt(TEXT_OPERATION, textOperationResId)
            args.putInt(TEXT_FUNCTIONS, textFunctionsResId)
            args.putBoolean(ANIMATION_SIZE, wideAnimation)
            frag.arguments = args

            return frag
        }
    }
}
