/*
 * A callback that does nothing, for callers needing no legacy-product action.
 */
package com.taltetix.rhaconnect.devices

internal object LegacyCallbackNoOp : () -> Unit {
    override fun invoke() = Unit
}
