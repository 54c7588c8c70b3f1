/*
 * One answer row of an FAQ group: the child item of a QnA group, holding the answer text that
 * QnAAdapter hands to AnswerViewHolder. Parcelable because the expandable-list library keeps its
 * groups' items as Parcelables.
 */
package com.taltetix.rhaconnect.activities.settings.faq

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class Answer(val answer: String) : Parcelable
