/*
 * Base for tour pages: holds the host as a back-press callback while attached, and offers GIF
 * hooks that do nothing unless a subclass overrides them.
 */
package com.taltetix.rhaconnect.activities.devices.common

import android.content.Context
import androidx.fragment.app.Fragment

abstract class TourBaseFragment: Fragment() {

    protected var activityCallback: FragmentBackPressedInterface? = null
    var title: String? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // If the host does not implement FragmentBackPressedInterface, attaching fails with a
        // ClassCastException that names the context.
        try {
            activityCallback = context as FragmentBackPressedInterface
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement FirstRunActivityInterface")
        }

    }

    override fun onDetach() {
        super.onDetach()
        activityCallback = null
    }

    open fun pauseGif(){}
    open fun playGif(isNewPage: Boolean){}
}
