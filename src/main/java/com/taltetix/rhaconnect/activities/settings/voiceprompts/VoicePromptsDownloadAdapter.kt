/*
 * Shows a list of language codes as radio buttons, labelling each with its translated name and
 * checking only the row whose index equals selectedPosition. A tap is reported to the callback by
 * position, and the adapter never changes selectedPosition itself, so the owner must set it and
 * notify the rows. A bind that carries a payload unchecks the button after the full bind.
 */
package com.taltetix.rhaconnect.activities.settings.voiceprompts

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.controls.RHARadioButton
import com.taltetix.rhaconnect.utils.layoutInflater

class VoicePromptsDownloadAdapter(
    private val languages: List<String>,
    private val callback: VoicePromptItemSelectInterface
) : RecyclerView.Adapter<VoicePromptsDownloadAdapter.VoicePromptViewHolder>() {

    /**
     * NO_POSITION means no row is checked until the owner assigns an index and notifies the
     * adapter.
     */
    internal var selectedPosition = RecyclerView.NO_POSITION

    inner class VoicePromptViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoicePromptViewHolder {
        val view = parent.layoutInflater().inflate(
            R.layout.settings_component_radio_button,
            parent,
            false
        )
        return VoicePromptViewHolder(view)
    }

    override fun onBindViewHolder(holder: VoicePromptViewHolder, position: Int) {
        val button = holder.itemView.findViewById<RHARadioButton>(R.id.radio_button)
        // Clears any touch listener left on a recycled button before the click listener is
        // attached.
        button.setOnTouchListener(null)
        button.text = VoicePromptLanguage.translatedName(languages[position])
        button.isChecked = position == selectedPosition

        button.setOnClickListener {
            callback.onItemSelected(position)
        }
    }

    override fun onBindViewHolder(
        holder: VoicePromptViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // The default RecyclerView implementation calls the two-argument onBindViewHolder, so the
        // full bind always runs first. With a payload, the button is then unchecked, even when
        // position equals selectedPosition.
        super.onBindViewHolder(holder, position, payloads)

        if (payloads.isEmpty()) return

        // A payload update only clears the selection of the radio button
        val view = holder.itemView
        val button = view.findViewById<RHARadioButton>(R.id.radio_button)
        button.isChecked = false
        view.findViewById<RHARadioButton>(R.id.radio_button).invalidate()
    }

    override fun getItemCount(): Int = languages.size
}
