/*
 * Renders one FAQ answer row: it shows or hides a divider under the row and sets the answer text,
 * optionally wrapping named phrases in bold, underline or italic spans. Styles arrive as pairs of
 * a phrase and a Styles value, and each phrase is found by text search inside the answer, so a
 * style only applies where the phrase appears exactly as written.
 */
package com.taltetix.rhaconnect.activities.settings.faq

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.orTrue
import com.taltetix.rhaconnect.utils.show
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder

class AnswerViewHolder(itemView: View) : ChildViewHolder(itemView) {

    companion object {
        enum class Styles {
            BOLD,
            UNDERLINE,
            ITALIC
        }
    }

    /**
     * Called by the adapter on each bind; underline is true only for a group's last answer, so the
     * divider is shown only there.
     */
    fun setAnswer(
        answer: String,
        styleList: List<Pair<String, Styles>>?,
        underline: Boolean
    ) {

        if (underline) {
            itemView.findViewById<FrameLayout>(R.id.faq_answer_underline).show()
        } else {
            itemView.findViewById<FrameLayout>(R.id.faq_answer_underline).visibility = View.GONE
        }

        // When there are no styles, the answer is set as plain text and no span work happens.
        if ((styleList?.isEmpty()).orTrue()) {
            itemView.findViewById<TextView>(R.id.faq_answer).text = answer
            return
        }

        val spannableText = SpannableStringBuilder()
        val spannableString = SpannableString(answer)
        try {
            // Each span covers the first occurrence of its phrase; a 6-character phrase found at
            // index 10 spans 10 to 16. If the answer lacks the phrase, indexOf gives -1 and
            // setSpan throws. The catch below then logs it, spans set before that pair stay in
            // place, and later pairs are skipped.
            styleList?.forEach { style ->
                when (style.second) {
                    Styles.BOLD -> spannableString.setSpan(
                        StyleSpan(
                            Typeface.BOLD
                        ),
                        answer.indexOf(style.first),
                        answer.indexOf(style.first) + style.first.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    Styles.UNDERLINE -> spannableString.setSpan(
                        UnderlineSpan(),
                        answer.indexOf(style.first),
                        answer.indexOf(style.first) + style.first.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    Styles.ITALIC -> spannableString.setSpan(
                        StyleSpan(Typeface.ITALIC),
                        answer.indexOf(style.first),
                        answer.indexOf(style.first) + style.first.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
        } catch (e: Exception) {
            Tracking.logException(
                message = "AnswerViewHolder, styleList exception: $e"
            )
        }
        spannableText.append(spannableString)
        itemView.findViewById<TextView>(R.id.faq_answer).setText(
            spannableText,
            TextView.BufferType.SPANNABLE
        )
    }
}
