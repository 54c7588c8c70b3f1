/*
 * A callback that does nothing, for callers needing no connection action.
 */
package com.taltetix.rhaconnect.devices

internal object ConnectionCallbackNoOp : () -> Unit {
    override fun invoke() = Unit
}
