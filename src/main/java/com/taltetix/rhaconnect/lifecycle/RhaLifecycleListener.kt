/*
 * Receives RhaLifecycle's app-wide foreground and background notifications.
 */
package com.taltetix.rhaconnect.lifecycle

interface RhaLifecycleListener {

    fun appInBackground()
    fun appInForeground()
}
