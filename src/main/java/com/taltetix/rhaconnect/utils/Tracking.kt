/*
 * Holds analytics and crash-reporting helpers in one singleton. mapScreenNames and
 * mapContentSelection fill two lookup lists from raw JSON resources. The lookups then resolve keys
 * to names, replacing {PRODUCT} with the connected device's product name, so the map calls must
 * run first or lookups return null. Errors go through Timber, and ReleaseTree forwards warnings
 * and above to Crashlytics with device context.
 */
package com.taltetix.rhaconnect.utils

import android.os.Bundle
import android.os.Message
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.annotations.SerializedName
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.devices.RhaDeviceType

import timber.log.Timber

object Tracking {

    private data class AnalyticEventsParam(
            @SerializedName("appKey")
            val appKey: String,
            @SerializedName("name")
            val name: String
    )

    private data class AnalyticEventsParams(
            @SerializedName("analyticsEventsParams")
            val analyticsEventsParams: List<AnalyticEventsParam>
    )

    /**
     * Filled only by mapScreenNames; until then getScreenName returns null for every key.
     */
    private val screenNames = mutableListOf<AnalyticEventsParam>()
    private val contentSelections = mutableListOf<AnalyticEventsParam>()

    const val CRASHLYTICS_KEY_PRIORITY = "priority"
    const val CRASHLYTICS_KEY_TAG = "tag"
    const val CRASHLYTICS_KEY_MESSAGE = "message"
    const val CRASHLYTICS_KEY_CUSTOM_FIRMWARE_VERSION = "firmware version"
    const val CRASHLYTICS_KEY_CUSTOM_CONNECTED_DEVICES = "connected devices count"

    fun init() {
        firebaseCrashlytics()?.setCrashlyticsCollectionEnabled(true)
    }

    // Screen Actions
    fun getScreenName(key: String): String? {
        return screenNames.find { it.appKey == key }?.let {
            // With no device type, identifyFromProductName receives an empty string.
            val prodName = DeviceData.deviceType?.prodName ?: ""
            it.name.replace("{PRODUCT}", RhaDeviceType.identifyFromProductName(prodName).trueName)
        }
    }

    // Content Selections
    fun trackUserSelection(selectionKey: String, selectionValue: String) {
        // Tracking stays on when the preference was never set.
        if (!SharedPref.instance().readBool("trackAnalytics", true)) { return }
        val result = Bundle()
        // CONTENT_TYPE is null for an unmapped key, while the item id below falls back to the raw
        // value.
        result.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getContentSelection(selectionKey))
        result.putString(FirebaseAnalytics.Param.ITEM_ID, getContentSelection(selectionValue) ?: selectionValue)
        // The bundle is built before this check, but China builds never send the event.
        if (DownloadHelper.isAppChinaBuild()) { return }
        firebaseAnalytics()?.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, result)
    }

    private fun getContentSelection(actionName: String): String? {
        return contentSelections.find { it.appKey == actionName }?.let {
            val prodName = DeviceData.deviceType?.prodName ?: ""
            it.name.replace("{PRODUCT}", RhaDeviceType.identifyFromProductName(prodName).trueName)
        }
    }
    ///////////////////////////
    fun mapScreenNames() {
        // Clearing first makes repeat calls replace entries rather than duplicate them.
        screenNames.clear()
        val rawId = appContext()?.resources?.openRawResource(R.raw.screen_names)
        // With no app context the text is empty, and the blank check treats that as nothing to
        // load.
        val screenNamesStr = rawId?.bufferedReader()?.use { it.readText() } ?: ""
        if (screenNamesStr.isBlank()) {
            return
        }
        // If parsing yields null, the elvis branch logs the failure and the list stays empty.
        getJsonObject(screenNamesStr, AnalyticEventsParams::class.java)?.analyticsEventsParams?.let { screenNames.addAll(it) }
                ?: logException(null, "Product Names: Couldn't parse json", null)
    }
    fun mapContentSelection() {
        contentSelections.clear()
        val rawId = appContext()?.resources?.openRawResource(R.raw.content_selection)
        val contentSelectionsStr = rawId?.bufferedReader()?.use { it.readText() } ?: ""
        if (contentSelectionsStr.isBlank()) {
            return
        }
        getJsonObject(contentSelectionsStr, AnalyticEventsParams::class.java)?.analyticsEventsParams?.let { contentSelections.addAll(it) }
                ?: logException(null, "Content Selections: Couldn't parse json", null)
    }
    /**
     * The generic type is used only in the logged text.
     */
    fun <T> handleByteCastError(msg: Message?, type: Class<T>?) {
        logException(null, "Cannot cast '${msg?.obj}' as type $type", null)
    }
    /////////////////////////////
    fun logException(tag: String? = null, message: String, throwable: Throwable? = null) {
        logTimberException(tag, message, throwable)
    }
    /**
     * Same logging with the message first, forwarding to the tag-first overload.
     */
    fun logException(message: String, exception: Throwable?, tag: String? = null) = logException(tag, message, exception)
    private fun logTimberException(tag: String?, message: String, throwable: Throwable?) {
        // Timber.tag applies only to the next log call on this thread, so it is set just before
        // logging.
        tag?.let { Timber.tag(it) }
        // Without a throwable, a new Throwable carries the message so a stack trace is still
        // logged.
        if (throwable != null) Timber.e(throwable, message) else Timber.e(Throwable(message))
    }
    class ReleaseTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            // Drops verbose, info and debug, so only warn, error and assert reach Crashlytics.
            if (priority == Log.VERBOSE || priority == Log.INFO || priority == Log.DEBUG) { return }
            firebaseCrashlytics()?.setCustomKey(CRASHLYTICS_KEY_PRIORITY, priority)
            firebaseCrashlytics()?.setCustomKey(CRASHLYTICS_KEY_TAG, tag ?: "")
            firebaseCrashlytics()?.setCustomKey(CRASHLYTICS_KEY_MESSAGE, message)
            // This key is updated only while connected, so a value from an earlier connection may
            // remain.
            if (DeviceData.isConnected) {
                firebaseCrashlytics()?.setCustomKey(CRASHLYTICS_KEY_CUSTOM_FIRMWARE_VERSION, DeviceData.firmwareVersion)
            }
            firebaseCrashlytics()?.setCustomKey(CRASHLYTICS_KEY_CUSTOM_CONNECTED_DEVICES, DeviceData.currentlyConnectedDevices.size)
            // With no throwable, an Exception built from the message is recorded instead.
            firebaseCrashlytics()?.recordException(t ?: Exception(message))
        }
    }
}
