package com.taltetix.rhaconnect.activities.settings.firmware

import android.view.View
import com.google.android.material.snackbar.Snackbar

// Dismisses the no-wifi Snackbar when its action is tapped
internal class NoWifiSnackbarCloseListener(private val snackbar: Snackbar): View.OnClickListener {
  override fun onClick(view: View?) {
    snackbar.dismiss()
  }
}
