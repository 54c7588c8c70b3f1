/*
 * Shows the screen that follows a finished firmware update and sends the user back to the host
 * onboarding activity's initial fragment. The host is cast once on attach and used by the button
 * as its callback; if the cast fails, the failure is logged and the fragment removes itself.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.OnboardingActivity
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking

class FirmwareUpdateCompleteFragment : Fragment() {

  private lateinit var activityCallback: OnboardingActivity

  override fun onAttach(context: Context) {
    super.onAttach(context)
    try {
      this.activityCallback = activity as OnboardingActivity
    } catch (e: ClassCastException) {
      Tracking.logException(message = e.localizedMessage.orEmpty(), throwable = e)
      activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_firmware_update_complete, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    view.findViewById<TextView>(R.id.firmware_update_button).setOnClickListener {
      // Resets the firmwareUpdated flag before returning to the initial fragment.
      SharedPref.instance().write("firmwareUpdated", false)
      activityCallback.initialFragment()
    }
    // A stored voice prompt language switches the body to the voice prompt message, capitalized in
    // place of {LANGUAGE}; a blank value keeps the layout's default body text.
    if (SharedPref.instance().readString("voicePromptUpdated", "").isNotBlank()) {
      view.findViewById<TextView>(R.id.firmware_success_body_text).text = getString(R.string.voice_prompt_complete_text).replace("{LANGUAGE}", SharedPref.instance().readString("voicePromptUpdated", "").capitalize())
      // Clearing the stored language makes the voice prompt message appear only once.
      SharedPref.instance().write("voicePromptUpdated", "")
    }
  }
}
