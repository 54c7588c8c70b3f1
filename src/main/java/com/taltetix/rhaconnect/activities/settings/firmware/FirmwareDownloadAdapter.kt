/*
 * Lists the firmware download details for one Product in a RecyclerView: a title with the version,
 * a subtitle, the file size, then one row per release note. Row positions fix the view types, so
 * getItemViewType, getItemCount and onBindViewHolder all depend on the same three leading rows
 * before the notes.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.utils.Product
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.layoutInflater

class FirmwareDownloadAdapter(private val product: Product) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private enum class FirmwareDownloadAdapterViewType {
        TITLE, SUBTITLE, SIZE, NOTE
    }

    /**
     * Each view type inflates its own item layout without attaching it to the parent. An unknown
     * type is logged and then throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder = when (viewType) {
            FirmwareDownloadAdapterViewType.TITLE.ordinal -> {
                FirmwareDownloadTitleViewHolder(
                    parent.layoutInflater().inflate(
                        R.layout.item_firmware_title,
                        parent,
                        false
                    )
                )
            }
            FirmwareDownloadAdapterViewType.SUBTITLE.ordinal -> {
                FirmwareDownloadSubtitleViewHolder(
                    parent.layoutInflater().inflate(
                        R.layout.item_firmware_subtitle,
                        parent,
                        false
                    )
                )
            }
            FirmwareDownloadAdapterViewType.SIZE.ordinal -> {
                FirmwareDownloadFileSizeViewHolder(
                    parent.layoutInflater().inflate(
                        R.layout.item_firmware_size,
                        parent,
                        false
                    )
                )
            }
            FirmwareDownloadAdapterViewType.NOTE.ordinal -> {
                FirmwareDownloadNoteViewHolder(
                    parent.layoutInflater().inflate(
                        R.layout.item_firmware_note,
                        parent,
                        false
                    )
                )
            }
            else -> {
                Tracking.logException(message = "FirmwareDownloadAdapter has invalid view type")
                throw IllegalStateException("Illegal view type")
            }
        }

        return viewHolder
    }

    /**
     * The as? casts give each holder only its own data, and the subtitle holder gets no bind call
     * here. Note rows subtract the three leading rows, so position 3 reads note 0 and position 4
     * reads note 1.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? FirmwareDownloadTitleViewHolder)?.bind(
            getDownloadTitle(
                holder.itemView.context,
                product.firmwareVersion
            )
        )

        (holder as? FirmwareDownloadFileSizeViewHolder)?.bind(product.firmwareSize)

        (holder as? FirmwareDownloadNoteViewHolder)?.bind(
            getCurrentLocaleFirmwareNotes()[position - 3]
        )
    }

    /**
     * With two notes there are five rows; with no notes, only the title, subtitle and size rows
     * remain.
     */
    override fun getItemCount(): Int = 3 + getCurrentLocaleFirmwareNotes().size

    /**
     * Positions 0 to 2 are fixed, and every later position is a note.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            0 -> FirmwareDownloadAdapterViewType.TITLE.ordinal
            1 -> FirmwareDownloadAdapterViewType.SUBTITLE.ordinal
            2 -> FirmwareDownloadAdapterViewType.SIZE.ordinal
            else -> FirmwareDownloadAdapterViewType.NOTE.ordinal
        }
    }

    /**
     * Replaces every {VERSION} token in the title string with the product's firmware version.
     */
    private fun getDownloadTitle(context: Context, replacementString: String): String {
        return context.getString(R.string.firmware_download_title)
            .replace("{VERSION}", replacementString)
    }

    /**
     * Notes are read only from the english entry. A missing entry or a null description yields an
     * empty list.
     */
    private fun getCurrentLocaleFirmwareNotes(): List<String> {
        // TODO language locale
        return product.languages["english"]?.localizedDescription
            ?: listOf()
    }
}
