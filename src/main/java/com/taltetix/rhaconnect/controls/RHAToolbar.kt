/*
 * Toolbar row with back and close icons around a title, inflated from its own layout when
 * constructed. Clicks go to replaceable actions whose defaults call exit() or returnToHomeScreen()
 * on a hosting TransitionBaseActivity. After the first layout, a title that wraps is expanded to
 * two lines with extra top margin. collapseOnScroll then switches between the two-line and
 * one-line forms as a watched view is scrolled.
 */
package com.taltetix.rhaconnect.controls

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.TransitionBaseActivity
import com.taltetix.rhaconnect.utils.dpToPx
import com.taltetix.rhaconnect.utils.hide
import com.taltetix.rhaconnect.utils.isVisible

class RHAToolbar(context: Context, attrs: AttributeSet) : LinearLayoutCompat(context, attrs) {

    /**
     * Set only once the title has been laid out, and read by collapseOnScroll, so a call to that
     * before layout sees whatever value the field holds then.
     */
    var expandable: Boolean = false

    init {
        inflate(context, R.layout.rha_toolbar_view, this)
        // The listener reads the onBackClick field at click time, so setOnBackClick after
        // construction takes effect.
        findViewById<AppCompatImageView>(R.id.toolbar_main_back).setOnClickListener {
            onBackClick()
        }
        findViewById<AppCompatImageView>(R.id.toolbar_main_cross).setOnClickListener {
            onCrossClick()
        }
        // lineCount is only known once the text is laid out, so the check is posted to run after
        // layout.
        findViewById<AppCompatTextView>(R.id.toolbar_main_title).post {
            if (findViewById<TextView>(R.id.toolbar_main_title).lineCount > 1) {
                expandable = true
                expandToolbar()
            } else {
                expandable = false
            }
        }
    }

    private fun expandToolbar() {
        // Two lines with 40 dp above the title; the margin is set only if the title's params are
        // this layout's LayoutParams.
        findViewById<TextView>(R.id.toolbar_main_title).maxLines = 2
        (findViewById<TextView>(R.id.toolbar_main_title).layoutParams as? LayoutParams)?.topMargin = 40.dpToPx()
    }

    private fun collapseToolbar() {
        findViewById<TextView>(R.id.toolbar_main_title).maxLines = 1
        (findViewById<TextView>(R.id.toolbar_main_title).layoutParams as? LayoutParams)?.topMargin = 0
    }

    /**
     * If the context is not a TransitionBaseActivity, the default does nothing.
     */
    private var onBackClick: () -> Unit = { (context as? TransitionBaseActivity)?.exit() }

    private var onCrossClick: () -> Unit = { (context as? TransitionBaseActivity)?.returnToHomeScreen() }

    /**
     * Each flag hides one element, and every element whose flag is false is made visible, so
     * setHidden(cross = true) also shows back and title.
     */
    fun setHidden(back: Boolean = false, title: Boolean = false, cross: Boolean = false) {
        findViewById<View>(R.id.toolbar_main_back).let {
            if (back) it.hide() else it.visibility = View.VISIBLE
        }
        findViewById<View>(R.id.toolbar_main_title).let {
            if (title) it.hide() else it.visibility = View.VISIBLE
        }
        findViewById<View>(R.id.toolbar_main_cross).let {
            if (cross) it.hide() else it.visibility = View.VISIBLE
        }
    }

    fun collapseOnScroll(view: View) {
        // The listener is attached only if toolbar_view is visible or the title wrapped; otherwise
        // the view's touch handling is left as it was.
        if (findViewById<LinearLayoutCompat>(R.id.toolbar_view)?.isVisible() == true || expandable) {
            view.setOnTouchListener { _, motionEvent ->
                if (motionEvent.action == MotionEvent.ACTION_UP) {
                    // Checked when the finger lifts: any scroll offset, e.g. scrollY 12, collapses
                    // to one line, and scrollY 0 expands again.
                    if (view.scrollY > 0) collapseToolbar() else expandToolbar()
                }
                // Returning false leaves the event unconsumed, so the view still scrolls.
                return@setOnTouchListener false
            }
        }
    }

    fun setText(title: String) {
        findViewById<TextView>(R.id.toolbar_main_title).text = title
    }

    fun setOnBackClick(callback: () -> Unit) { onBackClick = callback }

    fun setOnCrossClick(callback: () -> Unit) { onCrossClick = callback }

}
