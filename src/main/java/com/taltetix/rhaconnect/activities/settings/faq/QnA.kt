/*
 * One expandable FAQ group: a question title, its answer children, and optional phrase styles for
 * the answers.
 */
package com.taltetix.rhaconnect.activities.settings.faq

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

class QnA(
    title: String,
    items: List<Answer>,
    val styleList: List<Pair<String, AnswerViewHolder.Companion.Styles>>?
) : ExpandableGroup<Answer>(title, items)
