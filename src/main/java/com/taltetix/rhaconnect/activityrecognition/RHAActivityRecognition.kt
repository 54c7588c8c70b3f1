/*
 * Registers for Play services activity transition updates and removes them again. startTracking
 * builds an enter and an exit transition for each given activity type. It requests updates that
 * are broadcast to ActivityTransitionReceiver through a PendingIntent held in mPendingIntent.
 * stopTracking removes updates for that same PendingIntent and cancels it once removal succeeds.
 * stopTracking does nothing if startTracking has never run on this instance.
 */
package com.taltetix.rhaconnect.activityrecognition

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.tasks.OnSuccessListener
import timber.log.Timber

class RHAActivityRecognition {
    /**
     * Assigned on every launchTransitionsTracker call, so stopTracking only ever acts on the
     * latest registration.
     */
    lateinit var mPendingIntent: PendingIntent

    fun startTracking(context: Context, vararg activities: Int) {
        Timber.d("RHAActivityRecognition startTracking")
        launchTransitionsTracker(context, activities)
    }

    fun stopTracking(context: Context) {
        Timber.d("RHAActivityRecognition stopTracking")
        // Reading the lateinit property before startTracking has assigned it would throw, so an
        // unstarted tracker skips removal.
        if (::mPendingIntent.isInitialized) {
            val activityRecognitionClient = ActivityRecognition.getClient(context)
            val task = activityRecognitionClient.removeActivityTransitionUpdates(mPendingIntent)
            task.addOnSuccessListener {
                // The PendingIntent is cancelled only after removal succeeds. On failure it stays
                // valid and the error is only logged.
                mPendingIntent.cancel()
            }.addOnFailureListener { e ->
                Log.e(TAG, "Transitions could not be unregistered: $e")
            }
        }
    }

    private fun launchTransitionsTracker(context: Context, activities: IntArray) {
        Timber.d("RHAActivityRecognition launchTransitionsTracker")
        val request: ActivityTransitionRequest
        val transitions = ArrayList<ActivityTransition>()
        // For activity types a and b, the list becomes four entries: a enter, a exit, b enter, b
        // exit.
        for (activity in activities) {
            addActvity(transitions, activity)
            Timber.d("RHAActivityRecognition launchTransitionsTracker size ${transitions.size}")
        }
        for (transition in transitions) {
            Timber.d(
                "RHAActivityRecognition launchTransitionsTracker ${transition.transitionType} ${transition.activityType}",
            )
        }
        request = ActivityTransitionRequest(transitions)
        val activityRecognitionClient = ActivityRecognition.getClient(context)

        val intent = Intent(context, ActivityTransitionReceiver::class.java)
        // Request code 0 and the same receiver intent are used on every call. On S and later the
        // PendingIntent is made mutable so Play services can add the transition result extras to
        // it; earlier versions pass no flags.
        mPendingIntent = PendingIntent.getBroadcast(context, 0, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        val task =
            activityRecognitionClient.requestActivityTransitionUpdates(request, mPendingIntent)
        task.addOnSuccessListener(
            object : OnSuccessListener<Void> {
                override fun onSuccess(void: Void?) {
                    Log.d(TAG, "RHAActivityRecognition OnSuccessListener onSuccess()")
                }
            },
        )
        // Failures are only logged, and the caller of startTracking is not told about them.
        task.addOnFailureListener { e ->
            Log.e(TAG, "RHAActivityRecognition addOnFailureListener OnFailureListener")
        }
    }

    /**
     * Appends two transitions for the given type, enter first and then exit.
     */
    private fun addActvity(
        transitions: MutableList<ActivityTransition>,
        activityType: Int,
    ) {
        Timber.d("RHAActivityRecognition launchTransitionsTracker addActivity")
        val activityTransEnter: ActivityTransition =
            ActivityTransition.Builder()
                .setActivityType(activityType)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build()
        transitions.add(activityTransEnter)

        val activityTransExit: ActivityTransition =
            ActivityTransition.Builder()
                .setActivityType(activityType)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
                .build()
        transitions.add(activityTransExit)
    }

    companion object {
        val TAG: String = RHAActivityRecognition::class.java.simpleName

        /**
         * ActivityTransitionReceiver stores the activity type under this key in the intent it
         * sends to the service. Because it is a var, reassigning it changes the key that every
         * later intent uses.
         */
        @JvmStatic
        var ACTIVITY_RECOGNITION_TYPE: String = "activity recognition type"
    }
}
