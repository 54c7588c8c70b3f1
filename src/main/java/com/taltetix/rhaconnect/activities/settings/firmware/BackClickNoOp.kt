package com.taltetix.rhaconnect.activities.settings.firmware

// Callback that intentionally does nothing
internal object BackClickNoOp: () -> Unit {
  override fun invoke() {
  }
}
