/*
 * Holds the inflated subheader row of FirmwareBatteryAdapter, which binds no data to it.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class FirmwareBatterySubheaderViewholder(itemView: View) : RecyclerView.ViewHolder(itemView) {
}
