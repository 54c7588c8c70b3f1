/*
 * Turns touches on a view into swipe callbacks. The init block installs a touch listener that logs
 * each event's coordinates and forwards it to a GestureDetector. Its listener accepts every down
 * event so flings reach it, then classifies each fling by dominant axis and direction and calls
 * the matching callback. The callback's return value is reported back as whether the fling was
 * handled.
 */
package com.taltetix.rhaconnect.utils

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import timber.log.Timber

class GestureHandler(view: View, private var callback: IGestureHandlerCallback) {
    private val SWIPE_MIN_DISTANCE = 120
    private val SWIPE_THRESHOLD_VELOCITY = 20

    private var gestureDetector: GestureDetector = GestureDetector(MyGestureDetector())

    init {
        view.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                var x = motionEvent.x
                var y = motionEvent.y
                var msg = "setOnTouchListener x %4.1f, y %4.1f"
                Timber.d(String.format(msg, x, y))
                return gestureDetector.onTouchEvent(motionEvent)
            }
        })
    }

    interface IGestureHandlerCallback {
        fun swipeUp(): Boolean
        fun swipeDown(): Boolean
        fun swipeLeft(): Boolean
        fun swipeRight(): Boolean
    }

    /**
     * Calls swipeDown and returns false once distanceY reaches 120; any smaller distance returns
     * true with no callback.
     */
    fun selected(distanceY: Float): Boolean {
        var result = true
        when {
            (distanceY >= SWIPE_MIN_DISTANCE) -> {
                callback.swipeDown()
                result = false
            }
        }
        return result
    }

    inner class MyGestureDetector : GestureDetector.SimpleOnGestureListener() {

        override fun onDown(e: MotionEvent): Boolean {
            // returning true here allows onFling events to be detected.
            return true
        }

        /**
         * Distances are start minus end, so positive means leftward or upward motion. A fling
         * needs more than 120 px along its main axis and speed above 20 px/s; x going from 300 to
         * 100 gives 200 and swipeLeft, 100 to 300 gives -200 and swipeRight. Equal horizontal and
         * vertical distances count as vertical.
         */
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            var handled = false
            var distanceX = e1.x - e2.x
            var distanceY = e1.y - e2.y

            if (abs(distanceX) > abs(distanceY)) {
                // horizontal scrolling
                if (distanceX > SWIPE_MIN_DISTANCE && abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    handled = callback.swipeLeft()
                } else if (abs(distanceX) > SWIPE_MIN_DISTANCE && abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    handled = callback.swipeRight()
                }
            } else {
                // vertical scrolling
                if (distanceY > SWIPE_MIN_DISTANCE && abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    handled = callback.swipeUp()
                } else if (abs(distanceY) > SWIPE_MIN_DISTANCE && abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                    handled = callback.swipeDown()
                }
            }
            return handled
        }
    }
}
