/*
 * Dismisses the given Snackbar when the view it is set on is clicked.
 */
package com.taltetix.rhaconnect.activities.settings.voiceprompts

import android.view.View

import com.google.android.material.snackbar.Snackbar

internal class NoWifiSnackbarCloseListener(private val snackbar: Snackbar) : View.OnClickListener {

    override fun onClick(v: View?) {
        snackbar.dismiss()
    }
}
