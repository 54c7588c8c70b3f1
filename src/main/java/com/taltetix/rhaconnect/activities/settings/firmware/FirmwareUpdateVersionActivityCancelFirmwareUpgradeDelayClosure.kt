package com.taltetix.rhaconnect.activities.settings.firmware

// Callback that intentionally does nothing
internal object FirmwareUpdateVersionActivityCancelFirmwareUpgradeDelayClosure: () -> Unit {
  override fun invoke() {
  }
}
