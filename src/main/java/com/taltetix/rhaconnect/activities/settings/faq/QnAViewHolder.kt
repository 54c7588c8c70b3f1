/*
 * Drives a question row: it shows the title, keeps a local expanded flag and a click callback that
 * are set on each bind, and animates the arrow and divider when tapped. The adapter does the
 * actual expanding through the callback; this class only mirrors that state on screen. A Handler
 * delays showing the divider after a collapse.
 */
package com.taltetix.rhaconnect.activities.settings.faq

import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.utils.hide
import com.taltetix.rhaconnect.utils.show
import com.taltetix.rhaconnect.utils.then
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

class QnAViewHolder(itemView: View) : GroupViewHolder(itemView) {

    companion object

    private var groupClickCallback: GroupClickCallback? = null
    private var isExpanded: Boolean = false
    private val underlineHandler: Handler = Handler()

    fun setQuestion(
        question: ExpandableGroup<*>,
        isExpanded: Boolean,
        groupClickCallback: GroupClickCallback
    ) {

        if (question is QnA) {

            itemView.findViewById<TextView>(R.id.list_item_question).text = question.title

        }

        this.isExpanded = isExpanded
        this.groupClickCallback = groupClickCallback

        // Clearing pending callbacks stops a delayed divider show, queued before this holder was
        // rebound, from appearing on an expanded row.
        underlineHandler.removeCallbacksAndMessages(null)
        if (!isExpanded) {
            itemView.findViewById<ImageView>(R.id.list_item_question_arrow).rotation = 0f
            itemView.findViewById<FrameLayout>(R.id.list_item_question_underline).show()
        } else {
            itemView.findViewById<ImageView>(R.id.list_item_question_arrow).rotation =
                180f
            itemView.findViewById<FrameLayout>(R.id.list_item_question_underline).hide()
        }
    }

    /**
     * Sends the click through the callback set in setQuestion, then flips the local flag and
     * updates the arrow and divider to match.
     */
    override fun onClick(v: View?) {
        underlineHandler.removeCallbacksAndMessages(null)

        groupClickCallback?.groupClicked(adapterPosition)

        if (isExpanded) {
            isExpanded = false

            animateArrow(isExpanded)

            // The 300 ms delay matches the arrow animation's duration.
            underlineHandler.postDelayed(
                { itemView.findViewById<FrameLayout>(R.id.list_item_question_underline).show() },
                300
            )
        } else {
            isExpanded = true

            animateArrow(isExpanded)

            itemView.findViewById<FrameLayout>(R.id.list_item_question_underline).hide()
        }
    }

    private fun animateArrow(isExpanded: Boolean) {
        // Both rotations start at 180 degrees about the arrow's centre. Expanding turns from 180
        // to 360 and leaves the arrow at 180; collapsing turns from 180 to 0 and leaves it at 0.
        val newPosition = isExpanded.then(360f) ?: 0f
        val newRotation = isExpanded.then(180f) ?: 0f
        val rotate = RotateAnimation(
            180f, newPosition,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        rotate.duration = 300
        itemView.findViewById<ImageView>(R.id.list_item_question_arrow).animation = rotate
        itemView.findViewById<ImageView>(R.id.list_item_question_arrow).rotation = newRotation
    }
}
