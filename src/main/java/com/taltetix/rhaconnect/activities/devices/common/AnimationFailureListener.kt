/*
 * Reports a Lottie animation failure. It logs the throwable with its localized message, or with an
 * empty string when there is none, then raises a soft UX error.
 */
package com.taltetix.rhaconnect.activities.devices.common

import com.airbnb.lottie.LottieListener
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Tracking

object AnimationFailureListener : LottieListener<Throwable> {
    override fun onResult(exception: Throwable) {
        Tracking.logException(message = exception.localizedMessage ?: "", throwable = exception)
        RhaError.handleError("Ux.Animation Failure", RhaError.ErrorType.SOFT, 0)
    }
}
