package com.taltetix.rhaconnect.activities.settings.firmware

// Callback that intentionally does nothing
internal object CrossClickNoOp: () -> Unit {
  override fun invoke() {
  }
}
