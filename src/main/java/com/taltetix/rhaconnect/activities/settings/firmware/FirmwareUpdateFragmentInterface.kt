/*
 * Declares what a firmware update screen answers to: starting, cancelling and completing an
 * upgrade, progress and upload UI updates, plus a mock timer and lost-connection dialog.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

import android.os.CountDownTimer
import com.taltetix.rhaconnect.controls.RHADialog

interface FirmwareUpdateFragmentInterface {
  fun isUpgradeCancelled(isCancelled: Boolean)
  fun updateUploadUI(condition: String = "", fullBodyReplacement: String? = null, defaultUI: Boolean = false)
  fun completeUpgrade()
  fun startUpgrade()
  fun setActivityTitle()
  fun updateProgress(progress: Double)

  var mockTimer: CountDownTimer?
  var lostConnectionPrompt: RHADialog?
}
