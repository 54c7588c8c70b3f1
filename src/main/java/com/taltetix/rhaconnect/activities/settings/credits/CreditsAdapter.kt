/*
 * Adapts a fixed list of Library entries to a RecyclerView with one row type: each row is inflated
 * from item_credit and bound by CreditViewHolder, which forwards clicks to the shared callback.
 */
package com.taltetix.rhaconnect.activities.settings.credits

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.mikepenz.aboutlibraries.entity.Library
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.utils.layoutInflater

class CreditsAdapter(private val credits: List<Library>,
                     private val callback: CreditsInterface): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = parent.layoutInflater().inflate(R.layout.item_credit, parent, false)
        return CreditViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? CreditViewHolder)?.bind(credits[position], position, callback)
    }

    override fun getItemCount(): Int {
        return credits.size
    }
}
