package com.taltetix.rhaconnect.utils

/**
 * Empty callback used when downloading the app manifest JSON.
 */
internal object AppManifestJsonNoOp : () -> Unit {
    override fun invoke() = Unit
}
