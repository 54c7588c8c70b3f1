/*
 * Shows one firmware version in a list row by putting the given text into a fixed English label.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.taltetix.rhaconnect.R

class FirmwareVersionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(displayString: String) {

        // {VERSION} is replaced by displayString, so "2.1" gives "Update to Version 2.1".
        val bodyTextTemplate = "Update to Version {VERSION}"

        itemView.findViewById<TextView>(R.id.item_firmware_version_textbody).text = bodyTextTemplate.replace("{VERSION}", displayString)
    }
}
