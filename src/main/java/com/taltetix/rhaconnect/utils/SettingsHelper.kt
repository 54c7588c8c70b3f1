/*
 * Builds the rows of a settings screen as standalone Views: each add* call inflates a row layout
 * with no parent, fills in its title from a given string or a string resource, sets the subtext
 * and update-badge visibility, and returns the view for the caller to attach. Five builders go
 * through inflateView for title, subtext and badge, then set the row id to the string resource id,
 * and two of them attach a click handler. The switch row inflates its own layout and keeps its
 * checked state on the SwitchCompat. The title and end rows inflate with appContext() instead of a
 * caller's inflater.
 */
package com.taltetix.rhaconnect.utils

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.taltetix.rhaconnect.ch.R

object SettingsHelper {

    /**
     * Sets no click listener, so any action on the row has to be attached by the caller; it is
     * built the same way as addPairIntent.
     */
    fun addPairActivity(
        layoutInflater: LayoutInflater,
        stringResId: Int,
        displayString: String? = null,
        displaySubtextString: String? = null,
        showUpdateAvailable: Boolean? = null
    ): View {
        val view =
            inflateView(
                layoutInflater,
                stringResId,
                displayString,
                displaySubtextString,
                showUpdateAvailable
            )
        // Repeats the id already set in inflateView; because the id is the string resource id, two
        // rows built from the same resource share an id.
        view.id = stringResId
        return view
    }

    fun addPairIntent(
        layoutInflater: LayoutInflater,
        stringResId: Int,
        displayString: String? = null,
        displaySubtextString: String? = null,
        showUpdateAvailable: Boolean? = null
    ): View {
        val view =
            inflateView(
                layoutInflater,
                stringResId,
                displayString,
                displaySubtextString,
                showUpdateAvailable
            )
        view.id = stringResId
        return view
    }

    /**
     * Row with no real action: every tap calls notImplemented().
     */
    fun addPairDummy(
        layoutInflater: LayoutInflater,
        stringResId: Int,
        displayString: String? = null,
        displaySubtextString: String? = null
    ): View {
        // Subtext is not passed here, so inflateView hides it and the block below decides its
        // visibility; unlike inflateView, a blank but non-null subtext such as " " is shown as an
        // empty visible line.
        val view = inflateView(layoutInflater, stringResId, displayString)
        view.findViewById<TextView>(R.id.settings_subtext)?.run {
            if (displaySubtextString != null) {
                show()
                text = displaySubtextString
            } else {
                gone()
            }
        }
        view.setOnClickListener { notImplemented() }
        view.id = stringResId

        return view
    }
    /**
     * The default displayString is "" rather than null, so inflateView shows an empty title
     * instead of the resource text unless a string is passed; the badge is always hidden.
     */
    fun addString(
        layoutInflater: LayoutInflater,
        stringResId: Int,
        displayString: String = ""
    ): View {

        val view = inflateView(layoutInflater, stringResId, displayString)
        view.id = stringResId
        view.findViewById<ImageView>(R.id.settings_notification).run {
            gone()
        }

        return view
    }



    fun addCustomClick(
        layoutInflater: LayoutInflater,
        stringResId: Int,
        displayString: String? = null,
        displaySubtextString: String? = null,
        showUpdateAvailable: Boolean = false,
        callback: () -> Unit = {}
    ): View {
        // Because showUpdateAvailable defaults to false rather than null, inflateView always runs
        // its badge block here; trace: subtext "Beta" with flag false is shown, then hidden by
        // that block, then shown again below with its text kept.
        val view =
            inflateView(
                layoutInflater,
                stringResId,
                displayString,
                displaySubtextString,
                showUpdateAvailable
            )
        view.id = stringResId
        // The subtext stays shown whatever the flag, which only decides the badge
        if (!displaySubtextString.isNullOrBlank()) view.findViewById<TextView>(R.id.settings_subtext).show()

        // Runs the callback on every tap; with the default {} the row reacts to taps but does
        // nothing.
        view.setOnClickListener {
            callback()
        }

        return view
    }

    /**
     * Shared row builder; it inflates with a null parent, so the root's XML layout params are not
     * applied until the caller adds the view to a container.
     */
    private fun inflateView(
        layoutInflater: LayoutInflater,
        stringResId: Int,
        displayTextString: String? = null,
        displaySubtextString: String? = null,
        showUpdateAvailable: Boolean? = null
    ): View {
        val view: View =
            layoutInflater.inflate(com.taltetix.rhaconnect.R.layout.settings_component_activity, null).apply {
                id = stringResId
                // Only null falls back to the resource text; an empty string is used as it is.
                if (displayTextString == null) {
                    this.findViewById<TextView>(com.taltetix.rhaconnect.R.id.settings_text).setText(stringResId)
                } else {
                    this.findViewById<TextView>(com.taltetix.rhaconnect.R.id.settings_text).apply {
                        text = displayTextString
                    }
                }
                this.findViewById<TextView>(com.taltetix.rhaconnect.R.id.settings_subtext).apply {
                    // Null and blank subtext are both hidden; otherwise the text is set and shown.
                    if (displaySubtextString == null || displaySubtextString.isBlank()
                    ) {
                        gone()
                    } else {
                        show()
                        text = displaySubtextString
                    }
                }
                // Null leaves the badge at the layout's default visibility and the subtext as set
                // above; a non-null flag also overrides the subtext, so true shows it even when
                // blank (an empty line) and false hides it even when text was given, e.g. subtext
                // "2.1" with false ends hidden.
                showUpdateAvailable?.let {
                    this.findViewById<ImageView>(com.taltetix.rhaconnect.R.id.settings_notification).apply {
                        if (it) {
                            show()
                        } else {
                            visibility = View.GONE
                        }
                    }
                    this.findViewById<TextView>(com.taltetix.rhaconnect.R.id.settings_subtext).apply {
                        if (it) {
                            show()
                        } else {
                            visibility = View.GONE
                        }
                    }
                }
            }
        return view
    }

    /**
     * Unlike the other rows, the view id is not set here, and the checked state lives only in the
     * SwitchCompat, starting at defaultValue.
     */
    fun addPairSwitch(
        layoutInflater: LayoutInflater,
        stringResId: Int,
        displayTextString: String? = null,
        displaySubtextString: String? = null,
        defaultValue: Boolean,
        callback: (Boolean) -> Unit
    ): View {
        val view = layoutInflater.inflate(com.taltetix.rhaconnect.R.layout.settings_component_switch, null)

        val displayTextView = view.findViewById<TextView>(R.id.settings_text)
        val displaySubtextView = view.findViewById<TextView>(R.id.settings_subtext)
        val switchButton = view.findViewById<SwitchCompat>(R.id.settings_switch)

        if (displayTextString != null) {
            displayTextView.text = displayTextString
        } else {
            displayTextView.setText(stringResId)
        }

        // Any non-null subtext is shown here, including a blank one.
        displaySubtextView?.run {
            if (displaySubtextString != null) {
                show()
                text = displaySubtextString
            } else {
                gone()
            }
        }

        // The callback is not called for the initial value; it only runs from the row's click
        // listener.
        switchButton.run { isChecked = defaultValue }

        view.setOnClickListener {
            switchButton.run {
                // Toggles first, then reports the new state: a row starting unchecked sends true
                // on the first tap and false on the second.
                isChecked = !isChecked
                callback(isChecked)
            }
        }

        return view
    }

    /**
     * The safe call leaves the title text null when appContext() yields null.
     */
    fun addTitle(textResId: Int): View {
        val titleComponent =
            View.inflate(appContext(), com.taltetix.rhaconnect.R.layout.settings_component_title, null).apply {
                findViewById<TextView>(com.taltetix.rhaconnect.R.id.settings_title_text).apply {
                    text = appContext()?.getString(textResId)
                }
            }
        return titleComponent
    }

    /**
     * Closing element of the list, returned with no text or listener set.
     */
    fun addScrollEnd(): View {
        val titleComponent =
            View.inflate(appContext(), com.taltetix.rhaconnect.R.layout.settings_component_end, null)
        return titleComponent
    }


}
