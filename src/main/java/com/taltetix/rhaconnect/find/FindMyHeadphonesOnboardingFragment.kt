/*
 * Shows one step of a find-my-headphones onboarding flow: a title, body text, image and an
 * optional continue button, each built from a resource id that newInstance packs into the fragment
 * arguments. On attach it keeps the host FindMyHeadphonesOnboardingActivity. Once the activity is
 * created it fills the views, tells that activity which CurrentFragment is showing and passes
 * continue taps to it. If the arguments are missing, it logs a hard error and removes itself.
 */
package com.taltetix.rhaconnect.find

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.find.FindMyHeadphonesOnboardingActivity.CurrentFragment
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.firebaseAnalytics
import com.taltetix.rhaconnect.utils.hide
import com.taltetix.rhaconnect.utils.orZero

class FindMyHeadphonesOnboardingFragment : Fragment() {

    /**
     * Stays null when the host is some other activity, because the safe cast gives null;
     * setCurrentFragment and continue taps then do nothing.
     */
    private var activityCallback: FindMyHeadphonesOnboardingActivity? = null
    private var fragmentEnum: CurrentFragment? = null

    companion object {
        const val TITLE_ID = "title"
        const val BODY_ID = "body"
        const val BTN_TEXT_ID = "button"
        const val IMG_RES_ID = "image"
        const val FRAG_ID = "fragment"

        fun newInstance(
            title: Int,
            body: Int,
            buttonText: Int?,
            imageResource: Int,
            fragmentId: CurrentFragment
        ): FindMyHeadphonesOnboardingFragment {
            val fragment = FindMyHeadphonesOnboardingFragment()
            val args = Bundle()
            args.putInt(TITLE_ID, title)
            args.putInt(BODY_ID, body)
            // A null button text goes through orZero before it is stored, and onActivityCreated
            // hides the button when it reads back 0.
            args.putInt(BTN_TEXT_ID, buttonText.orZero())
            args.putInt(IMG_RES_ID, imageResource)
            // The enum is stored as Serializable and read back with a safe cast, so a value of the
            // wrong type leaves fragmentEnum null.
            args.putSerializable(FRAG_ID, fragmentId)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            activityCallback = activity as? FindMyHeadphonesOnboardingActivity
        } catch (e: ClassCastException) {
            Tracking.logException(message = e.localizedMessage.orEmpty(), throwable = e)
            RhaError.handleError(
                "UX.Failed to display location access screen",
                RhaError.ErrorType.HARD,
                0
            )
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_location_finder, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        arguments?.let {
            // requireView is safe here because onCreateView has already returned the inflated
            // layout before onActivityCreated runs.
            requireView().findViewById<TextView>(R.id.find_my_headphones_onboarding_title_text).text = getText(it.getInt(TITLE_ID))
            requireView().findViewById<TextView>(R.id.find_my_headphones_onboarding_main_text).text = getText(it.getInt(BODY_ID))
            requireView().findViewById<ImageView>(R.id.find_my_headphones_onboarding_logo).setImageResource(it.getInt(IMG_RES_ID))

            // A button text of 0 means no continue button is shown
            val btnText = it.getInt(BTN_TEXT_ID)
            if (btnText != 0) {
                requireView().findViewById<Button>(R.id.find_my_headphones_onboarding_continue_button).text = getText(btnText)
            } else {
                requireView().findViewById<Button>(R.id.find_my_headphones_onboarding_continue_button).hide()
            }

            fragmentEnum = it.getSerializable(FRAG_ID) as? CurrentFragment
        } ?: run {
            Tracking.logException(message = "FindMyHeadphonesOnboardingFragment args are null")
            RhaError.handleError(
                "UX.No arguments for FindMyHeadphonesOnboardingFragment",
                RhaError.ErrorType.HARD,
                0
            )
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
            // Returning here skips setCurrentFragment and the click listener for a fragment that
            // is being removed.
            return
        }

        // Must come after fragmentEnum is read from the arguments; otherwise the activity would
        // get null.
        activityCallback?.setCurrentFragment(fragmentEnum)

        requireView().findViewById<Button>(R.id.find_my_headphones_onboarding_continue_button).setOnClickListener {
            activityCallback?.continueCallback()
        }
    }

    override fun onResume() {
        super.onResume()

        activity?.let {
            // Logs the same screen name as both the screen name and the screen class each time the
            // fragment resumes; nothing is logged if firebaseAnalytics() gives null.
            firebaseAnalytics()?.setCurrentScreen(
                it,
                Tracking.getScreenName("FIND_MY_HEADPHONES_ACTIVATE"),
                Tracking.getScreenName("FIND_MY_HEADPHONES_ACTIVATE")
            )
        }
    }
}
