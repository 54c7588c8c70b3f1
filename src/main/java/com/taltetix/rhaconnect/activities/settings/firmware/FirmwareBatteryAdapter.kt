/*
 * Builds the battery screen of the firmware update as a fixed list of rows. Two inputs set the
 * layout: a language picks the voice prompt text and drops the firmware version row, and an earbud
 * device type in DeviceData adds a subheader and a second battery row. getItemViewType maps
 * positions to view types, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * fills each row. Row count and device type are read again from DeviceData on every call, and the
 * battery rows always sit at the end of the list.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.layoutInflater
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.then

class FirmwareBatteryAdapter(private val language: String? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private companion object {
    }

    /**
     * Each entry's ordinal is the integer view type returned by getItemViewType and matched in
     * onCreateViewHolder.
     */
    private enum class FirmwareBatteryAdapterViewType {
        TITLE,
        FIRMWARE_VERSION,
        TEXTBODY,
        SUBHEADER,
        BATTERY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when  {
            viewType == FirmwareBatteryAdapterViewType.TITLE.ordinal -> {
                val view = parent.layoutInflater().inflate(R.layout.item_firmware_title, parent, false)
                FirmwareDownloadTitleViewHolder(view)
            }
            viewType == FirmwareBatteryAdapterViewType.FIRMWARE_VERSION.ordinal -> {
                val view = parent.layoutInflater().inflate(R.layout.item_firmware_version, parent, false)
                FirmwareVersionViewHolder(view)
            }
            viewType == FirmwareBatteryAdapterViewType.TEXTBODY.ordinal -> {
                val view = parent.layoutInflater().inflate(R.layout.item_firmware_textbody, parent, false)
                FirmwareTextBodyViewHolder(view)
            }
            viewType == FirmwareBatteryAdapterViewType.SUBHEADER.ordinal -> {
                val view = parent.layoutInflater().inflate(R.layout.item_firmware_subheader, parent, false)
                FirmwareBatterySubheaderViewholder(view)
            }
            viewType == FirmwareBatteryAdapterViewType.BATTERY.ordinal -> {
                val view = parent.layoutInflater().inflate(R.layout.item_firmware_battery, parent, false)
                FirmwareBatteryViewHolder(view)
            }
            else -> {
                // Reached only for an integer that is none of the five ordinals; it is logged
                // before the throw.
                Tracking.logException(message = "FirmwareDownloadAdapter has invalid view type")
                throw IllegalStateException("Illegal view type")
            }
        }

    /**
     * Every holder is tried against each type with a safe cast, so only the block for its own type
     * runs; subheader holders match none and get no data.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? FirmwareDownloadTitleViewHolder)?.also { viewHolder ->
            val title = holder.itemView.context.resources.run {
                // With a language the voice prompt title is chosen, otherwise the battery title.
                getString((language != null).then(R.string.update_voice_prompt_title) ?: R.string.update_battery_title)
            }

            viewHolder.bind(title, language)
        }

        (holder as? FirmwareVersionViewHolder)?.also { viewHolder ->
            viewHolder.bind(getFirmwareVersion())
        }

        (holder as? FirmwareTextBodyViewHolder)?.also { viewHolder ->
            val bodyText = holder.itemView.context.resources.getString((getBatteryTextResource()))
            viewHolder.bind(bodyText)
        }

        (holder as? FirmwareBatteryViewHolder)?.also { viewHolder ->
            // Headphones always get false; earbuds compare the position with the last cell
            val lastItem = ((!DeviceData.deviceType?.isDeviceEarbud().orFalse()).then(false) ?: position) == getAdapterCount() - 1
            // For earbuds without a language, rows 4 and 5 are batteries and only row 5 (count 6
            // minus 1) gets true; with a language, rows 3 and 4, and only row 4.
            viewHolder.bind(lastItem)
        }
    }

    override fun getItemCount() = getAdapterCount()

    /**
     * Headphones without a language give title, version, body, battery (4 rows); earbuds add a
     * subheader and a second battery (6 rows); a language removes the version row, giving 3 and 5.
     * Positions past the listed cases fall to BATTERY, so getAdapterCount decides how many battery
     * rows there are.
     */
    override fun getItemViewType(position: Int) =
            if (language != null) {
                if (!DeviceData.deviceType?.isDeviceEarbud().orFalse()) {
                    when (position) {
                        0 -> FirmwareBatteryAdapterViewType.TITLE.ordinal
                        1 -> FirmwareBatteryAdapterViewType.TEXTBODY.ordinal
                        else -> FirmwareBatteryAdapterViewType.BATTERY.ordinal
                    }
                } else {
                    when (position) {
                        0 -> FirmwareBatteryAdapterViewType.TITLE.ordinal
                        1 -> FirmwareBatteryAdapterViewType.TEXTBODY.ordinal
                        2 -> FirmwareBatteryAdapterViewType.SUBHEADER.ordinal
                        else -> FirmwareBatteryAdapterViewType.BATTERY.ordinal
                    }
                }
            } else {
                if (!DeviceData.deviceType?.isDeviceEarbud().orFalse()) {
                    when (position) {
                        0 -> FirmwareBatteryAdapterViewType.TITLE.ordinal
                        1 -> FirmwareBatteryAdapterViewType.FIRMWARE_VERSION.ordinal
                        2 -> FirmwareBatteryAdapterViewType.TEXTBODY.ordinal
                        else -> FirmwareBatteryAdapterViewType.BATTERY.ordinal
                    }
                } else {
                    when (position) {
                        0 -> FirmwareBatteryAdapterViewType.TITLE.ordinal
                        1 -> FirmwareBatteryAdapterViewType.FIRMWARE_VERSION.ordinal
                        2 -> FirmwareBatteryAdapterViewType.TEXTBODY.ordinal
                        3 -> FirmwareBatteryAdapterViewType.SUBHEADER.ordinal
                        else -> FirmwareBatteryAdapterViewType.BATTERY.ordinal
                    }
                }
            }



    /**
     * Headphones refresh their single battery row here; the call below covers earbuds, so either
     * device type gets its battery rows refreshed.
     */
    fun updateBatteryCells() {
        if (!DeviceData.deviceType?.isDeviceEarbud().orFalse()) {
            notifyItemChanged(getAdapterCount() - 1)
        }

        updateBudBatteryCells()
    }

    /**
     * Earbuds have two battery rows at the end, so the last and second-to-last rows are refreshed;
     * other device types change nothing.
     */
    fun updateBudBatteryCells() {
        if (DeviceData.deviceType?.isDeviceEarbud().orFalse()) {
            notifyItemChanged(getAdapterCount() - 1)
            notifyItemChanged(getAdapterCount() - 2)
        }
    }

    /**
     * Picks one of four body strings from the same two inputs as the layout: voice prompt or
     * plain, headphones or earbuds.
     */
    private fun getBatteryTextResource() =
            if (language != null) {
                (!DeviceData.deviceType?.isDeviceEarbud().orFalse()).then(R.string.update_battery_headphones_voice_prompt_textbody) ?:
                R.string.update_battery_earbuds_voice_prompt_textbody
            } else {
                (!DeviceData.deviceType?.isDeviceEarbud().orFalse()).then(R.string.update_battery_headphones_textbody) ?:
                R.string.update_battery_earbuds_textbody
            }

    // Drops the 4-character extension and keeps the last 11 characters of the file name
    private fun getFirmwareVersion(): String =
            DownloadHelper.cachedFilePath
                    .let { path -> path.removeRange(path.length - 4, path.length) }
                    .let { trimmed -> trimmed.removeRange(0, trimmed.length - 11) }

    /**
     * Must match the position cases in getItemViewType: 3 or 5 rows with a language, 4 or 6
     * without, the larger for earbuds.
     */
    private fun getAdapterCount() =
            if (language != null) {
                if (!DeviceData.deviceType?.isDeviceEarbud().orFalse()) 3 else 5
            } else {
                if (!DeviceData.deviceType?.isDeviceEarbud().orFalse()) 4 else 6
            }
}
