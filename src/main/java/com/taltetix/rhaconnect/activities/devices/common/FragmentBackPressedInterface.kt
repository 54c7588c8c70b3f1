/*
 * Declares the back-press callback that TourBaseActivity implements and that tour fragments hold
 * while attached.
 */
package com.taltetix.rhaconnect.activities.devices.common

interface FragmentBackPressedInterface {
    fun onBackPressed()
}
