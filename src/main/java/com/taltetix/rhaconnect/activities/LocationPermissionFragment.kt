package com.taltetix.rhaconnect.activities

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Tracking

class LocationPermissionFragment : Fragment() {

    //region Lifecycle

    /**
     * Inflate view for the fragment
     *
     * @param inflater The layout inflater for this fragment
     * @param container The view group for this fragment
     * @param savedInstanceState The saved instance state
     *
     * @return Inflated view
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_location_permission, container, false)
    }

    /**
     * Called when the fragment is attached to the activity
     *
     * @param context The activity's context
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            activityCallback = activity as OnboardingActivity
        } catch (cce: ClassCastException) {
            Tracking.logException(message = cce.localizedMessage.orEmpty(), exception = cce)
            RhaError.handleError("UX.Failed to display location permission screen", RhaError.ErrorType.HARD, 0)
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)
                ?.commitAllowingStateLoss()
        }
    }

    /**
     * Called after the view has been created
     *
     * @param view The root view of the fragment
     * @param savedInstanceState The saved instance state
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.location_permission_continue_button).setOnClickListener {
            activityCallback?.handleContinueClick()
        }
        activityCallback?.setCurrentFragment(OnboardingActivity.CurrentFragment.LOCATION_PERMISSION)
    }

    /**
     * Called when the fragment is detached from the activity
     */
    override fun onDetach() {
        super.onDetach()
        activityCallback = null
    }

    //endregion

    //region Members

    /* Onboarding activity */
    private var activityCallback: OnboardingActivity? = null

    //endregion
}
