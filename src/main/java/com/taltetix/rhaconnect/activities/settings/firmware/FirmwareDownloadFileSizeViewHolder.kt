/*
 * Shows the firmware download size in megabytes, from a byte count given as a string.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.taltetix.rhaconnect.R

import java.text.DecimalFormat

class FirmwareDownloadFileSizeViewHolder(itemView: View)
    : RecyclerView.ViewHolder(itemView) {
    fun bind(size: String) {
        itemView.findViewById<TextView>(R.id.item_firmware_download_size).text =
            itemView.context.getString(R.string.update_size)
                .replace("{SIZE}", getSizeString(size))
    }

    /**
     * Bytes are integer-divided by 1024 before the floating division, so 5767168 becomes 5632 and
     * then 5.5. Input that does not parse gives an empty string.
     */
    private fun getSizeString(sizeOfBytes: String): String {
        val df = DecimalFormat("#.#")

        return sizeOfBytes.toLongOrNull()?.let {
            df.format(it / 1024 / 1024.0)
        } ?: ""
    }
}
