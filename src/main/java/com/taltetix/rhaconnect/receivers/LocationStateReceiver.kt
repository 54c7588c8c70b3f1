/*
 * Turns location-provider changes into a bare listener call; no details are passed, so the
 * listener must read the new state itself.
 */
package com.taltetix.rhaconnect.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager

/**
 * Receives LocationManager.PROVIDERS_CHANGED_ACTION and tells the listener that the location state changed.
 */
class LocationStateReceiver(private val listener: LocationStateInterface) : BroadcastReceiver() {

    interface LocationStateInterface {
        fun locationStateChanged()
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Intents with any other action are ignored.
        if (intent.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
            listener.locationStateChanged()
        }
    }
}
