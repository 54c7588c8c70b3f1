/*
 * Holds one body-text row for a recycler list; each bind looks up the row's text view and copies
 * the display string into it.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.R

class FirmwareTextBodyViewHolder(
  itemView: View
) : RecyclerView.ViewHolder(itemView) {

  fun bind(displayString: String) {
    itemView.findViewById<TextView>(R.id.item_firmware_textbody).text = displayString
  }
}
