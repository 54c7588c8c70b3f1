/*
 * Logs nested enter/exit debug lines; a shared indent grows when constructed and shrinks on close.
 */
package com.taltetix.rhaconnect.utils

import java.io.Closeable

import timber.log.Timber

class Traceable(private val methodName: String) : Closeable {
    companion object {
        var indent = ""
        val space = "    "
    }
    init {
        Timber.d("$indent Traceable $methodName enter")
        indent += space
    }
    override fun close() {
        // Avoids substring throwing after unmatched extra close calls.
        if (indent.length >= space.length) {
            indent = indent.substring(space.length)
        }
        Timber.d("$indent Traceable $methodName exit")
    }
}
