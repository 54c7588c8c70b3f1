/*
 * Accepts a Snackbar and does nothing with it.
 */
package com.taltetix.rhaconnect.utils

import com.google.android.material.snackbar.Snackbar

internal object ViewSnackbarNoOp : (Snackbar) -> Unit {
    override fun invoke(snackbar: Snackbar) {}
}
