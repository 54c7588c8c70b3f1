/*
 * Maps numeric BLE error codes to readable messages and routes each error by app state. In the
 * foreground only HARD errors act, by opening ErrorHandlingActivity from the current activity. In
 * the background the first error posts one ongoing notification that opens the same screen, and
 * later errors add no notification until resetNotificationOnDisplay clears the flag. Foreground
 * state comes from RhaLifecycle callbacks registered when the object is first used.
 */
package com.taltetix.rhaconnect.error

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.ErrorHandlingActivity
import com.taltetix.rhaconnect.activities.TransitionBaseActivity
import com.taltetix.rhaconnect.application.RHAConnectApplication
import com.taltetix.rhaconnect.lifecycle.RhaLifecycle
import com.taltetix.rhaconnect.lifecycle.RhaLifecycleListener
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.taltetix.rhaconnect.utils.appContext
import timber.log.Timber

/**
 * Singleton, so the error map, notification flag and foreground flag are shared by every caller.
 */
object RhaError : RhaLifecycleListener {

    /**
     * SOFT errors are only logged in the foreground, while HARD errors also open the error screen.
     */
    enum class ErrorType {
        SOFT,
        HARD
    }

    private val TAG = RhaError::class.java.simpleName
    /**
     * Filled once in init; codes not present fall back to a generated message in handleError.
     */
    private val errorMap = HashMap<Int, String>()
    const val COMMAND_NOT_SUPPORTED = 0x7B
    const val INCORRECT_STATE = 0x7C
    const val INSUFFICIENT_RESOURCES = 0x7D
    const val INVALID_PARAMETER = 0x7E
    const val INVALID_NOTIFICATION_PAYLOAD_LENGTH = 0x82
    const val UNABLE_TO_INITIALISE_BLUETOOTH = 0xA0
    const val UNABLE_TO_SEND_COMMAND_TO_BUDS = 0xAA
    /**
     * Stops repeat notifications while one is showing; only resetNotificationOnDisplay sets it
     * back to false.
     */
    private var notificationOnDisplay = false
    /**
     * Used both to post the notification and, by whoever cancels it, as the id passed to
     * resetNotificationOnDisplay.
     */
    var notificationErrorId = 474
    /**
     * Intent extra key marking that the error screen was opened from the notification.
     */
    const val FROM_NOTIFICATION = "from notification"
    /**
     * Starts true, so errors raised before any lifecycle callback are treated as foreground ones.
     */
    private var isAppInForeground = true

    init {
        // 120 and 122 have no named constant, so those codes can only be matched by the literal
        // numbers.
        errorMap[120] = "Ble. Invalid Data Length returned"
        errorMap[122] = "Ble. Command Not Acknowledged"
        errorMap[COMMAND_NOT_SUPPORTED] = "Ble. Command Not Supported"
        errorMap[INCORRECT_STATE] = "Ble. Incorrect State"
        errorMap[INSUFFICIENT_RESOURCES] = "Ble. Insufficient Resources"
        errorMap[INVALID_PARAMETER] = "Ble. Invalid Parameter"
        errorMap[INVALID_NOTIFICATION_PAYLOAD_LENGTH] = "Ble. Invalid Notification Payload Length"
        errorMap[UNABLE_TO_INITIALISE_BLUETOOTH] = "Ble. Unable To Initialise Bluetooth"
        errorMap[UNABLE_TO_SEND_COMMAND_TO_BUDS] = "Ble. Unable To Send Command To Buds"

        // Registration happens on first access of the object, so earlier app state changes are not
        // seen.
        RhaLifecycle.register(this)
    }

    override fun appInForeground() {
        Timber.d("Application in foreground")
        this.isAppInForeground = true
    }

    override fun appInBackground() {
        Timber.d("Application in background")
        this.isAppInForeground = false
    }

    /**
     * Resolves the code to text and forwards it; for example 0x7E becomes "Ble. Invalid
     * Parameter", while an unmapped code such as 5 is logged to Tracking and sent on as "Failed to
     * identify the error code 5".
     */
    @JvmStatic
    fun handleError(errorCode: Int, errorType: ErrorType = ErrorType.SOFT, commandId: Int = 0, displayMessage: String? = null) {
        var error = errorMap[errorCode]
        Timber.w("handleError $error")
        if (error == null) {
            Tracking.logException(TAG, "Failed to identify the error code $errorCode")
            error = "Failed to identify the error code $errorCode"
        }

        handleError(error, errorType, commandId, displayMessage)
    }

    /**
     * The shadowing suppression covers createErrorActivityIntent's local copy of `error`, which it
     * extends in place.
     */
    @Suppress("NAME_SHADOWING")
    @JvmStatic
    fun handleError(error: String, errorType: ErrorType = ErrorType.SOFT, commandId: Int = 0, displayMessage: String? = null, data: ByteArray? = null) {
        Timber.w("handleError $error")
        if (isAppInForeground) {
            val app = appContext() as? RHAConnectApplication
            val activity = app?.currentActivity
            if (errorType == ErrorType.HARD) {
                Tracking.logException(TAG, "HARD ERROR: " + error + ", " + commandId)
                // The screen opens only when the current activity is a TransitionBaseActivity;
                // otherwise the error is just logged.
                if (activity != null && activity is TransitionBaseActivity) {
                    activity.startActivityEnterFromLeft(createErrorActivityIntent(error, commandId, displayMessage, data))
                }
            }
        } else {
            // Creating the intent and notification only once keeps a single notification per
            // background session.
            if (!notificationOnDisplay) {
                val context = appContext()
                if (context != null) {
                    val errorIntent = createErrorActivityIntent(error, commandId, displayMessage, null)
                    // The flag lets ErrorHandlingActivity know it was launched from the
                    // notification.
                    errorIntent.putExtra(FROM_NOTIFICATION, true)
                    Timber.d("Notification created id $notificationErrorId")
                    // Request code 0 with FLAG_UPDATE_CURRENT means any earlier pending intent
                    // with the same target is reused with these newer extras.
                    val pendingIntent = PendingIntent.getActivity(context, 0, errorIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                    // From Android O a channel is required, so one is created with the same id
                    // each time; re-creating an existing channel id does not duplicate it.
                    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val androidChannel = NotificationChannel("rhaconnect error id", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
                        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.createNotificationChannel(androidChannel)
                        NotificationCompat.Builder(context, androidChannel.id)
                    } else {
                        NotificationCompat.Builder(context)
                    }
                    val notification = builder.setContentTitle(context.getString(R.string.app_name))
                            .setContentText(context.resources.getString(R.string.error_notification))
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setOngoing(true)
                            .build()
                    NotificationManagerCompat.from(context).notify(notificationErrorId, notification)
                    notificationOnDisplay = true
                }
            }
            // Background HARD errors still try to open the error screen, here passing null command
            // bytes so no hex line is added.
            if (errorType == ErrorType.HARD) {
                val app = appContext() as? RHAConnectApplication
                val activity = app?.currentActivity
                if (errorType == ErrorType.HARD) {
                    Tracking.logException(TAG, "HARD ERROR: " + error + ", " + commandId)
                    if (activity != null && activity is TransitionBaseActivity) {
                        activity.startActivityEnterFromLeft(createErrorActivityIntent(error, commandId, displayMessage, null))
                    }
                }

            }
        }
    }

    /**
     * Appends the command bytes as hex on a new line when given and captures the stack trace at
     * the moment the intent is built.
     */
    private fun createErrorActivityIntent(error: String, commandId: Int, errorBody: String?, commandBytes: ByteArray?): Intent {
        var error = error
        val errorIntent = Intent(appContext(), ErrorHandlingActivity::class.java)
        if (commandBytes != null) {
            error += "\n" + "command:         " + ByteArrayUtils.byteArrayToHexString(commandBytes)
        }
        errorIntent.putExtra("error message", error)
        errorIntent.putExtra("command id", commandId)
        errorIntent.putExtra("stack trace", Utils.buildStackTraceString())
        errorIntent.putExtra("error body", errorBody)
        return errorIntent
    }

    /**
     * Clears the guard and cancels the given id, letting the next background error post a new
     * notification.
     */
    fun resetNotificationOnDisplay(context: Context, notificationId: Int) {
        notificationOnDisplay = false
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(notificationId)
        Timber.d("Notification cancelled id $notificationId")
    }
}
