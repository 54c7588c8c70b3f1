/*
 * Shows one open-source library entry in a credits row by putting its author, name and HTML
 * description into three text views; each view's click reports the row position to the shared
 * CreditsInterface callback.
 */
package com.taltetix.rhaconnect.activities.settings.credits

import android.os.Build
import android.text.Html
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.aboutlibraries.entity.Library
import com.taltetix.rhaconnect.R

class CreditViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * The position is captured when the row is bound, so a click reports the index the row had at
     * that bind, not a later lookup.
     */
    fun bind(credit: Library, position: Int, callback: CreditsInterface) {
        itemView.findViewById<TextView>(R.id.credit_author).apply {
            text = credit.author
            setOnClickListener {
                callback.onAuthorClick(position)
            }
        }
        itemView.findViewById<TextView>(R.id.credit_name).apply {
            text = credit.libraryName
            setOnClickListener {
                callback.onNameClick(position)
            }
        }
        itemView.findViewById<TextView>(R.id.credit_subtext).apply {
            // API 24 and later use the flagged fromHtml overload; older devices fall back to the
            // single-argument form.
            text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(credit.libraryDescription, Html.FROM_HTML_MODE_LEGACY)
            } else {
                Html.fromHtml(credit.libraryDescription)
            }
            setOnClickListener {
                callback.onSubtextClick(position)
            }
        }
    }
}
