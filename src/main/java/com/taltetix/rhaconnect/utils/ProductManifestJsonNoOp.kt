package com.taltetix.rhaconnect.utils

/**
 * Empty callback used when downloading the product manifest JSON.
 */
internal object ProductManifestJsonNoOp : () -> Unit {
    override fun invoke() = Unit
}
