package com.taltetix.rhaconnect.activities.settings.firmware

// Callback that intentionally does nothing
internal object FirmwareUpdateVersionActivityCancelFirmwareUpgradeDelayClosure2: () -> Unit {
  override fun invoke() {
  }
}
