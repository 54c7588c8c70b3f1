/*
 * Connects the QnA groups to the expandable-list library by inflating and binding question and
 * answer rows. Question holders get this adapter as their click callback, so clicks come back here
 * to toggle expansion and be tracked.
 */
package com.taltetix.rhaconnect.activities.settings.faq

import android.view.LayoutInflater
import android.view.ViewGroup
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.then
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

class QnAAdapter(groups: List<ExpandableGroup<*>>) :
    ExpandableRecyclerViewAdapter<QnAViewHolder, AnswerViewHolder>(groups),
    GroupClickCallback {

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): QnAViewHolder {
        return QnAViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_faq_item_question, parent, false)
        )
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): AnswerViewHolder {
        return AnswerViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_faq_item_answer, parent, false)
        )
    }

    override fun onBindChildViewHolder(
        holder: AnswerViewHolder,
        flatPosition: Int,
        group: ExpandableGroup<*>,
        childIndex: Int
    ) {
        val answer = (group as? QnA)?.items?.get(childIndex)
        val styleList = (group as? QnA)?.styleList
        // Only the last answer of a group shows its divider. With one answer per group, childIndex
        // 0 and itemCount 1 give 0 + 1 == 1, so the divider is shown.
        answer?.answer?.let { holder.setAnswer(it, styleList, childIndex + 1 == group.itemCount) }
    }

    override fun onBindGroupViewHolder(
        holder: QnAViewHolder,
        flatPosition: Int,
        group: ExpandableGroup<*>
    ) {
        // Expanded state comes from the library's own tracking, read at the holder's current
        // adapter position.
        holder.setQuestion(group, isGroupExpanded(holder.adapterPosition), this)
    }

    override fun groupClicked(position: Int) {
        // onGroupClick toggles the group in the library, which inserts or removes its answer rows;
        // after that, the click is tracked with the position as text.
        onGroupClick(position)

        Tracking.trackUserSelection(
            DeviceData.isConnected.then("CONNECTED_FAQ_SELECTION") ?: "NOT_CONNECTED_FAQ_SELECTION",
            position.toString()
        )
    }
}
