/*
 * Builds a vertical list of single-choice rows, each inflated from a caller-supplied layout that
 * must contain an RHARadioButton, and keeps the choice exclusive by hand rather than through a
 * platform RadioGroup. Rows added by the three non-dummy add methods are recorded in a map from
 * button to a caller-chosen preset number, and that map drives selection by preset, by view id and
 * by preset lookup. All selection goes through setRadioButton, which unchecks the mapped buttons
 * before checking the new one. Each mapped button is also given the caller's callback and a
 * reference to this group.
 */
package com.taltetix.rhaconnect.controls

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.addUITag
import timber.log.Timber

class RHARadioGroup : LinearLayout {

    constructor(context: Context) : super(context) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(context)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        initView(context)
    }

    private fun initView(context: Context) {
        orientation = LinearLayout.VERTICAL
    }

    private val TAG = RHARadioGroup::class.java.simpleName
    /**
     * Key is the button, value the preset number given at add time; as a HashMap it is not
     * iterated in insertion order, so the loops below visit buttons in no fixed order.
     */
    private val rhaRadioButtonMap = HashMap<RHARadioButton, Int>()
    /**
     * Most recently checked button; setRadioButton compares against it to decide whether to clear
     * the others first.
     */
    private var lastRadioButton: RadioButton? = null

    fun addRHARadioButton(layoutInflater: LayoutInflater, layoutResId: Int, stringResId: Int, presetId: Int, callback: (id: Int)->Unit): View {
        // Inflated with no parent, so the row root's layout_ attributes are not read; addView
        // below then gives it this group's default params.
        val returnView = layoutInflater.inflate(layoutResId, null)
        val rhaRadioButton = returnView.findViewById<RHARadioButton>(R.id.radio_button)

        // The string resource id doubles as the view id, which setRadioButtonByStringId matches on
        // later.
        rhaRadioButton.id = stringResId
        rhaRadioButton.text = this.resources.getString(stringResId)
        returnView.addUITag(stringResId, "-Container")
        rhaRadioButton.addUITag(stringResId, "-Title")

        val viewDivider = returnView.findViewById<View>(com.taltetix.rhaconnect.R.id.radio_divider)
        viewDivider.addUITag(stringResId, "-Underline")

        this.addView(returnView)
        // If two rows share a preset number, lookups by preset return whichever of them the map
        // yields first.
        rhaRadioButtonMap.put(rhaRadioButton, presetId)
        rhaRadioButton.setInterface(callback)
        rhaRadioButton.setGroup(this)
        return returnView
    }

    fun addRHARadioButtonByString(layoutInflater: LayoutInflater, layoutResId: Int, stringRes: String, presetId: Int, callback: (id: Int)->Unit): View {
        val returnView = layoutInflater.inflate(layoutResId, null)
        val rhaRadioButton = returnView.findViewById<RHARadioButton>(R.id.radio_button)

        // With no resource id available, the text's hashCode serves as the view id; rows with
        // equal text get equal ids. Unlike the other add methods, no UI tags are set here.
        rhaRadioButton.id = stringRes.hashCode()
        rhaRadioButton.text = stringRes
        this.addView(returnView)
        rhaRadioButtonMap.put(rhaRadioButton, presetId)
        rhaRadioButton.setInterface(callback)
        rhaRadioButton.setGroup(this)
        return returnView
    }

    fun addRHARadioButtonWithSubtext(layoutInflater: LayoutInflater, layoutResId: Int, stringResId: Int, presetId: Int, descriptionString: String, callback: (id: Int)->Unit): View {
        val returnView = layoutInflater.inflate(layoutResId, null)
        val rhaRadioButton = returnView.findViewById<RHARadioButton>(com.taltetix.rhaconnect.R.id.radio_button)

        rhaRadioButton.id = stringResId
        // In this layout the label sits in a separate title TextView with the caption beneath it,
        // not on the button itself.
        returnView.findViewById<TextView>(com.taltetix.rhaconnect.R.id.radio_button_title).text = this.resources.getString(stringResId)
        returnView.findViewById<TextView>(com.taltetix.rhaconnect.R.id.radio_button_caption).text = descriptionString
        returnView.addUITag(stringResId, "-Container")
        returnView.findViewById<TextView>(com.taltetix.rhaconnect.R.id.radio_button_title)
                .addUITag(stringResId, "-Title")
        returnView.findViewById<TextView>(com.taltetix.rhaconnect.R.id.radio_button_caption)
                .addUITag(stringResId, "-Caption")
        val viewDivider = returnView.findViewById<View>(com.taltetix.rhaconnect.R.id.radio_divider)
        viewDivider.addUITag(stringResId, "-Underline")

        // Replaced by the listener set further below
        returnView.findViewById<ConstraintLayout>(com.taltetix.rhaconnect.R.id.layout_settings_options).setOnClickListener {
            callback(returnView.id)
        }

        this.addView(returnView)
        rhaRadioButtonMap.put(rhaRadioButton, presetId)
        rhaRadioButton.setInterface(callback)
        // A view holds one click listener, so this replaces the one set above; a tap anywhere in
        // the row reports the button's id and then checks the button.
        returnView.findViewById<ConstraintLayout>(com.taltetix.rhaconnect.R.id.layout_settings_options).setOnClickListener {
            callback(rhaRadioButton.id)
            setRadioButton(rhaRadioButton)
        }
        rhaRadioButton.setGroup(this)
        return returnView
    }

    fun addRHADummyRadioButton(layoutInflater: LayoutInflater, layoutResId: Int) {
        val returnView = layoutInflater.inflate(layoutResId, null)
        val itemLayout = returnView.findViewById<LinearLayout>(R.id.layout_settings_options)
        val rhaRadioButton = returnView.findViewById<RHARadioButton>(R.id.radio_button)

        rhaRadioButton.isEnabled = false
        // INVISIBLE keeps the row's space in the list; since the row is never put in the map,
        // selection and clearGroup never touch it.
        itemLayout.visibility = View.INVISIBLE

        this.addView(returnView)

    }


    fun setRadioButtonByPreset(selectedPreset: Int) {
        // -1 means no selection: every mapped button is unchecked and no error is reported.
        if (-1 != selectedPreset) {
            rhaRadioButtonMap.entries.forEach {
                val rhaRadioButton = it.key
                Timber.d("setRadioButtonByPreset presetId " + it.value + ", id " + selectedPreset)
                // The first match checks its button and returns at once, e.g. preset 3 selects the
                // button added with presetId 3.
                if (it.value == selectedPreset) {
                    setRadioButton(rhaRadioButton)
                    Timber.d("setRadioButtonByPreset " + selectedPreset)
                    return
                }
            }
        } else {
            clearGroup()
            return
        }

        // Reached only when no mapped button carries the requested preset.
        Tracking.logException(TAG, "setRadioButtonByPreset failed to set preset " + selectedPreset)
        RhaError.handleError("UX. failed to set preset " + selectedPreset, RhaError.ErrorType.SOFT, 0)

    }

    /**
     * Matches view ids, that is the string resource id or text hash set at add time; with no match
     * nothing changes and nothing is logged.
     */
    fun setRadioButtonByStringId(selectedStringId: Int) {
        rhaRadioButtonMap.entries.forEach {
            val rhaRadioButton = it.key
            if (rhaRadioButton.id == selectedStringId) {
                setRadioButton(rhaRadioButton)
                return
            }
        }
    }

    /**
     * pos is compared with the preset number, not the child index; returns null when no button
     * carries it.
     */
    fun getRadioButtonByPos(pos: Int): RHARadioButton? {
        rhaRadioButtonMap.forEach {
            if (it.value == pos) {
                return it.key
            }
        }

        return null
    }

    fun setRadioButton(view: View) {
        if (view is RHARadioButton) {
            var rhaRadioButton: RHARadioButton = view
            // Reselecting the current button skips clearing the others.
            if (view != lastRadioButton) {
                clearGroup()
            }

            rhaRadioButton.isChecked = true
            lastRadioButton = rhaRadioButton
            rhaRadioButton.invalidate()
            Timber.d("ACTION Setting radio button " + rhaRadioButton.id)
        }
    }

    /**
     * Unchecks every mapped button but leaves lastRadioButton pointing at the previous one.
     */
    fun clearGroup() {
        rhaRadioButtonMap.entries.forEach {
            val rhaRadioButton = it.key
            rhaRadioButton.isChecked = false
            rhaRadioButton.invalidate()
        }
    }
}
