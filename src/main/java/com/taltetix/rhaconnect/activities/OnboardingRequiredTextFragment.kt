/*
 * Shows a text body passed in fragment arguments, with an optional titled toolbar whose back
 * button removes the fragment and hands control back to the hosting OnboardingActivity.
 * newInstance packs the title and body into a Bundle. onAttach casts the host into a callback that
 * is held until onDetach. onViewCreated then reads the arguments and either fills the toolbar or
 * hides it. A missing body makes the fragment log the problem and remove itself.
 */
package com.taltetix.rhaconnect.activities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.controls.RHAToolbar
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.gone

/**
 * This Fragment is used to show a text body with an optional toolbar title
 */
class OnboardingRequiredTextFragment: Fragment() {

    /**
     * Set in onAttach and cleared in onDetach, so the back-button handler reaches the host only
     * while attached; it stays null when the host is not an OnboardingActivity.
     */
    private var activityCallback: OnboardingActivity? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_text_body, container, false)
    }
    /**
     * This is where we ensure that the Activity that includes this fragment is an
     * OnboardingActivity. If it is not then the error is logged and the fragment is removed.
     *
     * @param context   the context in which the Activity's view was attached
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // We need to make sure that the Activity that is holding this Fragment is an OnboardingActivity
        try {
            // A host of any other activity type throws ClassCastException here, which the catch
            // below turns into logging plus self-removal.
            activityCallback = activity as OnboardingActivity

        } catch (e: ClassCastException) {
            Tracking.logException(message = e.localizedMessage ?: "", exception = e)
            RhaError.handleError("UX.Failed to display location permission screen", RhaError.ErrorType.HARD, 0)
            // Committing with state loss lets the removal go through even if the host has already
            // saved its state.
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)
                    ?.commitAllowingStateLoss()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Here we need to set the text of the Toolbar, if we have one

        // Getting the text for the toolbar
        val title = arguments?.getString(TEXT_TITLE)

        // Setting the text for the toolbar
        if (title != null) {
            // A non-null title means the toolbar is shown, with only its right-hand cross hidden.
            val toolbar = requireView().findViewById<RHAToolbar>(R.id.text_body_toolbar)

            toolbar.setHidden(cross = true)

            toolbar.setText(title)

            // Setting the back button
            toolbar.setOnBackClick {
                // The fragment is removed first and the host is then told through
                // handleRequiredPrivacyPolicy; the call is skipped if the fragment has already
                // detached.
                activity?.supportFragmentManager?.beginTransaction()?.remove(this)
                        ?.commitAllowingStateLoss()

                activityCallback?.handleRequiredPrivacyPolicy()
            }
        } else {
            // If there is no title we want to hide the toolbar
            val toolbar = requireView().findViewById<RHAToolbar>(R.id.text_body_toolbar)

            // Without a title the toolbar is hidden with the gone() helper, leaving just the body
            // text.
            toolbar.gone()
        }

        // Setting the text for the body
        // Getting the text for the body
        val body = arguments?.getString(TEXT_BODY)

        // newInstance always stores a non-null body, so the else branch only covers fragments
        // whose arguments were supplied some other way.
        if (body != null) {
            val textView = requireView().findViewById<AppCompatTextView>(R.id.text_body_text)

            textView.text = body
        } else {
            Tracking.logException(message = "Couldn't get text from arguments")

            // With no body to show, the fragment removes itself rather than staying on screen
            // empty.
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)
                    ?.commitAllowingStateLoss()
        }
    }

    /**
     * This is where we clean up anything in the Activity and Fragment that should be removed
     */
    override fun onDetach() {
        super.onDetach()
        // Dropping the reference keeps the detached fragment from holding on to its former host
        // activity.
        activityCallback = null
    }

    /**
     * This is the companion object where the 'newInstance' method is defined
     */
    companion object {
        /**
         * These keys are shared by newInstance and onViewCreated, so renaming one means changing
         * both sides.
         */
        const val TEXT_TITLE = "text_title"
        const val TEXT_BODY = "text_body"

        /* This newInstance method takes in text strings for the Toolbar title and for the body,
         * which is shown in a single text view. Please note that if you need to add multiple
         * paragraphs in the body, you need to add "\n" where you want the break to be
         */
        fun newInstance(textTitle: String? = null, textBody: String): OnboardingRequiredTextFragment {
            // creating the new Fragment instance
            val newFragment = OnboardingRequiredTextFragment()

            // setting up the arguments for the title and the body
            val args = Bundle()
            // A null title is stored as null, so getString returns null and the toolbar is hidden;
            // for example, newInstance(textBody = "Terms") shows only the body.
            args.putString(TEXT_TITLE, textTitle)
            args.putString(TEXT_BODY, textBody)

            // Fragment arguments are kept across recreation, so the title and body survive
            // configuration changes.
            newFragment.arguments = args
            return newFragment
        }
    }

}
