/*
 * Receives activity transition broadcasts from Play services and forwards each transition event to
 * LocationListenerService as a started-service intent. Enter events get the action "action enter
 * activity", and every other event gets "action exit activity". The activity type goes in an extra
 * under RHAActivityRecognition.ACTIVITY_RECOGNITION_TYPE. Intents with no transition result, or
 * with a null result, are ignored.
 */
package com.taltetix.rhaconnect.activityrecognition

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionResult
import com.taltetix.rhaconnect.services.LocationListenerService
import timber.log.Timber

class ActivityTransitionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Timber.d("Location:RHAActivityRecognition onReceive $intent")
        if (ActivityTransitionResult.hasResult(intent)) {
            val result = ActivityTransitionResult.extractResult(intent)
            if(result != null) {
                // Each event gets its own intent and startService call, in the order the events
                // arrive. A batch holding one enter and one exit event therefore starts the
                // service twice.
                for (event in result.transitionEvents) {
                    val callBackIntent = Intent(context, LocationListenerService::class.java)
                    if(event.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                        callBackIntent.action = "action enter activity"
                    } else {
                        callBackIntent.action = "action exit activity"
                    }

                    callBackIntent.putExtra(
                        RHAActivityRecognition.ACTIVITY_RECOGNITION_TYPE,
                        event.activityType,
                    )
                    Timber.d("Location: RHAActivityRecognition onReceive ${callBackIntent}")
                    context.startService(callBackIntent)
                }
            }
        }
    }
}
