/*
 * Contract for launching activities with directional slide transitions and for swapping fragments,
 * implemented by TransitionBaseActivity so that fragments can navigate through their host.
 */
package com.taltetix.rhaconnect.activities

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment

interface TransitionBaseListener {

    fun startActivityEnterFromLeft(intent: Intent)
    fun startActivityEnterFromLeft(activity: Class<out Activity>)

    fun startActivityEnterFromRight(intent: Intent)
    fun startActivityEnterFromRight(activity: Class<out Activity>)

    fun startActivityEnterFromBottom(intent: Intent)
    fun startActivityEnterFromBottom(activity: Class<out Activity>)

    fun displayFragment(fragment: Fragment)
    /**
     * The default pair keeps the transaction off the back stack.
     */
    fun displayFragmentFullScreen(fragment: Fragment, container: Int, addToBackStack: Pair<Boolean, String?> = Pair(false, null))
}
