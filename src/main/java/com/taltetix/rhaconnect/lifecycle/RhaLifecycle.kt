/*
 * Forwards app-wide foreground and background transitions to registered listeners: init attaches
 * this object to the process lifecycle, ON_START and ON_STOP go to every listener in registration
 * order, and stop detaches it and drops all listeners.
 */
package com.taltetix.rhaconnect.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

object RhaLifecycle : LifecycleObserver {

    /**
     * A listener registered twice is notified twice, and each unregister call removes only one of
     * its entries.
     */
    val listeners = arrayListOf<RhaLifecycleListener>()

    fun init() {
        val lifecycleOwner = ProcessLifecycleOwner.get()
        lifecycleOwner.lifecycle.addObserver(this)
    }

    fun register(lifecycleListener: RhaLifecycleListener) {
        listeners.add(lifecycleListener)
    }

    fun unregister(lifecycleListener: RhaLifecycleListener) {
        if (listeners.contains(lifecycleListener)) {
            listeners.remove(lifecycleListener)
        }
    }

    fun stop() {
        val lifecycleOwner = ProcessLifecycleOwner.get()
        lifecycleOwner.lifecycle.removeObserver(this)

        listeners.clear()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        listeners.forEach { it.appInForeground() }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        listeners.forEach { it.appInBackground() }
    }
}
