/*
 * Callbacks for the start and the stop of an activity, given as an integer type.
 */
package com.taltetix.rhaconnect.activityrecognition

interface ActivityRecognitionInterface {
    fun onStartActivity(activity: Int)
    fun onStopActivity(activity: Int)
}
