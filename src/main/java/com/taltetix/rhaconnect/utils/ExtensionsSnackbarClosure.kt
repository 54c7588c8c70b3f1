package com.taltetix.rhaconnect.utils

import com.google.android.material.snackbar.Snackbar

internal object ExtensionsSnackbarClosure : (Snackbar) -> Unit {
    override fun invoke(snackbar: Snackbar) {}
}
