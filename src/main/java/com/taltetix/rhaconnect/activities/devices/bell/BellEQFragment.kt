/*
 * Switches the equaliser screen between a preview mode and a full editing mode by showing and
 * hiding views in the shared radio-group layout. The two modes hand control to each other: the
 * preview's button opens the editor, and the editor's back button returns to the preview. Crossing
 * between them can also swap the preset between EQ_DEFAULT and EQ_NEUTRAL through updateUI.
 */
package com.taltetix.rhaconnect.activities.devices.bell

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.devices.common.CommonEQFragment
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.hide
import com.taltetix.rhaconnect.utils.show

class BellEQFragment: CommonEQFragment() {

    override fun updatePreviewUI(isPreview: Boolean) {
        // The flag is stored before any views change, so the base fragment can read the current
        // mode as soon as this method starts.
        this.isPreview = isPreview
        if (isPreview) {
            requireView().findViewById<TextView>(R.id.radio_fragment_group_title).setText(R.string.eq_default_title)
            requireView().findViewById<LinearLayout>(R.id.radio_fragment_heading_layout).show()
            requireView().findViewById<TextView>(R.id.radio_fragment_button).show()
            requireView().findViewById<TextView>(R.id.radio_fragment_caption).hide()
            requireView().findViewById<ScrollView>(R.id.radio_fragment_scroll_container).hide()
            requireView().findViewById<AppCompatImageView>(R.id.radio_fragment_group_back_button).hide()

            // The click listener is set again each time preview mode is entered; the closure reads
            // preset when clicked, not when it is set.
            requireView().findViewById<TextView>(R.id.radio_fragment_button).setOnClickListener {
                // Opening the editor while the preset is EQ_DEFAULT moves it to EQ_NEUTRAL; any
                // other preset stays as it is.
                if (preset == Commands.EQ_DEFAULT) {
                    updateUI(Commands.EQ_NEUTRAL)
                }
                // The recursive call only rebuilds visibility and listeners, so it ends after one
                // step.
                updatePreviewUI(false)
            }
        }
        else {
            requireView().findViewById<TextView>(R.id.radio_fragment_group_title).setText(R.string.eq_title)
            requireView().findViewById<LinearLayout>(R.id.radio_fragment_heading_layout).hide()
            requireView().findViewById<TextView>(R.id.radio_fragment_button).hide()
            requireView().findViewById<TextView>(R.id.radio_fragment_caption).show()
            requireView().findViewById<ScrollView>(R.id.radio_fragment_scroll_container).show()
            requireView().findViewById<AppCompatImageView>(R.id.radio_fragment_group_back_button).show()

            requireView().findViewById<AppCompatImageView>(R.id.radio_fragment_group_back_button).setOnClickListener {
                // This undoes the swap above: leaving the editor on EQ_NEUTRAL restores EQ_DEFAULT
                // before the preview returns.
                if (preset == Commands.EQ_NEUTRAL) {
                    updateUI(Commands.EQ_DEFAULT)
                }
                updatePreviewUI(true)
            }
        }
    }

    companion object {
        internal fun newInstance(): BellEQFragment {
            return BellEQFragment()
        }
    }
}
