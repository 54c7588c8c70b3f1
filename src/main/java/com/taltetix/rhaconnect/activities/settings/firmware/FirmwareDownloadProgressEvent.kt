/*
 * Holds a nullable progress value that starts at zero.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

class FirmwareDownloadProgressEvent {
  var progress: Double? = 0.0

  fun onProgressUpdate() {

  }
}
