/*
 * Holds one note row for a recycler list; each bind looks up the row's note text view and sets the
 * given string.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.R

class FirmwareDownloadNoteViewHolder(
  itemView: View
) : RecyclerView.ViewHolder(itemView) {

  fun bind(note: String) {
    this.itemView.findViewById<TextView>(R.id.item_firmware_download_note_text).text = note
  }

}
