/*
 * Binds a title row, filling a language placeholder in the title text.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.R

class FirmwareDownloadTitleViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
  fun bind(title: String, language: String? = null) {
    // A null language turns {LANGUAGE} into an empty string; otherwise its first letter is
    // uppercased, so "english" becomes "English".
    this.itemView.findViewById<TextView>(R.id.item_firmware_download_title).text = title.replace("{LANGUAGE}", language.orEmpty().capitalize())
  }
}
