package com.taltetix.rhaconnect.controls

import android.app.Dialog
import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.Window
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.utils.gone
import com.taltetix.rhaconnect.utils.show

/**
 * The app's own prompt: a title, a body (plain or with tappable links) and either a
 * negative/positive button pair or a single button. Every setter returns the dialog so calls can be
 * chained, and every button closes the dialog before running its listener. The dismiss listener
 * runs only when the user closes the dialog without a button (back or a tap outside).
 */
class RHADialog(activity: Context) : Dialog(activity) {

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.rha_dialog)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun setDialogTitle(promptTitle: String): RHADialog {
        findViewById<TextView>(R.id.rha_dialog_title).apply { text = promptTitle; show() }
        return this
    }

    fun setTitleMaxLines(lines: Int): RHADialog {
        findViewById<TextView>(R.id.rha_dialog_title).maxLines = lines
        return this
    }

    fun setTextBody(promptMessage: String): RHADialog {
        findViewById<TextView>(R.id.rha_dialog_body).text = promptMessage
        return this
    }

    /** Each pair's text is found in the body and made a link that runs the pair's action. */
    fun setHyperlinkBody(promptMessage: String, links: List<Pair<String, () -> Unit>>): RHADialog {
        val body = SpannableString(promptMessage)
        links.forEach { (linkText, action) ->
            val start = promptMessage.indexOf(linkText)
            if (start >= 0) {
                body.setSpan(object : ClickableSpan() {
                    override fun onClick(widget: View) = action()
                }, start, start + linkText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        findViewById<TextView>(R.id.rha_dialog_body).apply {
            text = body
            movementMethod = LinkMovementMethod.getInstance()
        }
        return this
    }

    fun setPositiveButton(promptButton: String, listener: (() -> Unit)? = null): RHADialog =
        setButton(R.id.rha_dialog_positive, promptButton, listener)

    fun setNegativeButton(promptButton: String, listener: (() -> Unit)? = null): RHADialog =
        setButton(R.id.rha_dialog_negative, promptButton, listener)

    /** One full-width button in place of the negative/positive pair. */
    fun setSingleButton(promptButton: String, listener: (() -> Unit)? = null): RHADialog {
        findViewById<View>(R.id.rha_dialog_buttons).gone()
        return setButton(R.id.rha_dialog_single, promptButton, listener)
    }

    fun setDismissable(dismissable: Boolean): RHADialog {
        setCancelable(dismissable)
        setCanceledOnTouchOutside(dismissable)
        return this
    }

    fun setDismissListener(listener: () -> Unit): RHADialog {
        setOnCancelListener { listener() }
        return this
    }

    private fun setButton(buttonId: Int, promptButton: String, listener: (() -> Unit)?): RHADialog {
        findViewById<Button>(buttonId).apply {
            text = promptButton
            show()
            setOnClickListener {
                dismiss()
                listener?.invoke()
            }
        }
        return this
    }
}
