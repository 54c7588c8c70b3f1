/*
 * Persists app settings in one private SharedPreferences file through a single shared instance,
 * which must be created once with a Context before the no-argument instance() is used. Fixed-key
 * accessors cover first run, privacy policy, location listening, virtual devices, transport
 * choices and firmware prompts. Generic overloads read and write Int, Boolean, String and
 * ByteArray values under caller-given keys. Some keys are built at call time from
 * DeviceData.deviceType, so their values are kept per product, and for the prompt flag also per
 * latest firmware version. Every write uses apply(), which updates the in-memory values at once
 * and saves to disk in the background.
 */
package com.taltetix.rhaconnect.utils

import android.content.Context
import android.content.SharedPreferences

import com.taltetix.rhaconnect.devices.DeviceData

import java.util.Locale

class SharedPref private constructor(
    context: Context,
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("RhaConnectPreferences", Context.MODE_PRIVATE)
) {
    companion object {


        const val TRANSPORT_KEY = "Transport type"
        /**
         * The placeholders are filled in by getCurrentFirmwarePrompt and setCurrentFirmwarePrompt.
         */
        const val FIRMWARE_PROMPT_KEY =
            "{PRODUCT_NAME}_{FIRMWARE_VERSION}_firmwareVersion"
        const val FIRMWARE_UPDATED_KEY = "firmwareUpdated"
        const val TRACK_ANALYTICS_KEY = "trackAnalytics"
        const val VOICE_PROMPT_UPDATED_KEY = "voicePromptUpdated"
        const val WELCOME_SHOWN_KEY = "welcomeShown"

        private var singleton: SharedPref? = null

        /**
         * Must be called exactly once; a second call throws even with a different Context, which
         * is used only to open the preferences file.
         */
        @Throws(Exception::class)
        fun instance(context: Context): SharedPref {
            if (singleton != null) {
                throw Exception("SharedPref has already benn initialised")
            }
            singleton = SharedPref(context)
            return singleton!!
        }

        /**
         * Throws until instance(context) has run.
         */
        @Throws(NullPointerException::class)
        fun instance(): SharedPref {
            return singleton ?: throw NullPointerException("SharedPref has not been initialised")
        }
    }

    /**
     * The key depends on the current device type, so the answer changes when DeviceData.deviceType
     * changes.
     */
    fun getFirstRun(defaultValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(getFirstRunKey(), defaultValue)
    }

    fun setFirstRun(firstRun: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(getFirstRunKey(), firstRun)
        editor.apply()
    }

    /**
     * Reads false until it has been written.
     */
    var requiredPrivacyPolicy: Boolean
        get() = sharedPreferences.getBoolean("privacy policy", false)
        set(agreedToPolicy) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("privacy policy", agreedToPolicy)
            editor.apply()
        }

    fun getLocationListening(defaultValue: Boolean): Boolean {

        return sharedPreferences.getBoolean("location listening", defaultValue)
    }

    /**
     * Tracks the selection on every call, even when the stored value does not change, and then
     * saves it.
     */
    fun setLocationListening(listening: Boolean) {
        val editor = sharedPreferences.edit()
        val eventName = listening.then("FIND_MY_ACTIVATE_SELECTED")
            ?: "FIND_MY_DEACTIVATE_SELECTED"
        Tracking.trackUserSelection(eventName, eventName)
        editor.putBoolean("location listening", listening)
        editor.apply()
    }

    fun getVirtualDevices(): Boolean {
        return sharedPreferences.getBoolean("virtual devices", false)
    }

    /**
     * Key trace: product "Alpha" with latest firmware "1.4" reads "Alpha_1.4_firmwareVersion", so
     * once a newer version is reported the key changes and the flag reads false again; with no
     * device type or product name it logs and returns false.
     */
    fun getCurrentFirmwarePrompt(): Boolean {
        DeviceData.deviceType?.prodName?.let { name ->
            val namedLastSavedFirmwareVersionKey =
                FIRMWARE_PROMPT_KEY.replace(
                    "{FIRMWARE_VERSION}",
                    DownloadHelper.getLatestFirmwareVersion(productName = name)
                )
                    .replace("{PRODUCT_NAME}", name)
            return sharedPreferences.getBoolean(namedLastSavedFirmwareVersionKey, false)
        } ?: run {
            Tracking.logException(message = "Couldn't get product name for getCurrentFirmwarePrompt()")
        }

        return false
    }

    /**
     * Writes under the same per-product, per-version key that getCurrentFirmwarePrompt reads; with
     * no product name only the log is written.
     */
    fun setCurrentFirmwarePrompt(hasShownPrompt: Boolean) {
        DeviceData.deviceType?.prodName?.let { name ->
            val namedLastSavedFirmwareVersionKey =
                FIRMWARE_PROMPT_KEY.replace(
                    "{FIRMWARE_VERSION}",
                    DownloadHelper.getLatestFirmwareVersion(productName = name)
                )
                    .replace("{PRODUCT_NAME}", name)
            val editor = sharedPreferences.edit()
            editor.putBoolean(namedLastSavedFirmwareVersionKey, hasShownPrompt)
            editor.apply()
        } ?: run {
            Tracking.logException(message = "Couldn't get product name for getCurrentFirmwarePrompt()")
        }
    }

    fun setVirtualDevices(shouldShowDevices: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean("virtual devices", shouldShowDevices)
        editor.apply()
    }

    /**
     * Bell and Kelvin transports use separate Int keys; each getter returns defaultValue until its
     * first write.
     */
    fun setBellTransport(belTransport: Int) {
        val editor = sharedPreferences.edit()
        editor.putInt("bell_transport", belTransport)
        editor.apply()
    }

    fun getBellTransport(defaultValue: Int): Int {
        return sharedPreferences.getInt("bell_transport", defaultValue)
    }

    fun setKelvinTransport(belTransport: Int) {
        val editor = sharedPreferences.edit()
        editor.putInt("kelvin_transport", belTransport)
        editor.apply()
    }

    fun getKelvinTransport(defaultValue: Int): Int {
        return sharedPreferences.getInt("kelvin_transport", defaultValue)
    }

    /**
     * Caller keys share the file with the fixed keys, and reading a key as a different type than
     * it was written with makes SharedPreferences throw ClassCastException.
     */
    fun readInt(key: String, defaultValue: Int): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

    fun write(key: String, value: Int) {
        val editor = sharedPreferences.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun readBool(key: String, defaultValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    fun write(key: String, value: Boolean) {
        val editor = sharedPreferences.edit()
        editor.putBoolean(key, value)
        editor.apply()
    }

    /**
     * A null from getString becomes "".
     */
    fun readString(key: String, defaultValue: String): String {
        return sharedPreferences.getString(key, defaultValue) ?: ""
    }

    fun write(key: String, value: String) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * ISO-8859-1 maps each byte value 0–255 to one char and back, so bytes 0x41 0xFF become a
     * two-char string and decode to the same two bytes; an absent key returns a new array equal to
     * defaultValue, and a null string gives an empty array, never null.
     */
    fun readByteArray(key: String, defaultValue: ByteArray): ByteArray? {
        return sharedPreferences.getString(key, defaultValue.toString(Charsets.ISO_8859_1))
            ?.toByteArray(Charsets.ISO_8859_1)
            ?: byteArrayOf()
    }

    fun write(key: String, value: ByteArray) {
        val editor = sharedPreferences.edit()
        editor.putString(key, value.toString(Charsets.ISO_8859_1))
        editor.apply()
    }

    /**
     * Lowercases trueName with the default locale, e.g. "Alpha" gives "alpha first run"; with no
     * device type every product shares the key " first run".
     */
    private fun getFirstRunKey(): String {
        return "{PRODUCT} first run"
            .replace(
                "{PRODUCT}",
                (DeviceData.deviceType?.trueName ?: "").lowercase(Locale.getDefault())
            )
    }

    fun setDeviceName(deviceName: String) {
    }
}
