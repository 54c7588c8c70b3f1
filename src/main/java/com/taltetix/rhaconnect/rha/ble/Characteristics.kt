/*
 * Keeps a fixed lookup between GATT characteristic UUID strings and readable names, filled once
 * when the object is first touched. Lookups by UUID are exact matches on lowercase keys. Lookups
 * by name scan the stored values. Two descriptor UUIDs are kept apart as parsed UUID objects and
 * are not in the lookup table.
 */
package com.taltetix.rhaconnect.rha.ble

import android.util.Log

import androidx.collection.ArrayMap

import java.util.UUID

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Known GATT characteristic UUIDs and their names.
 */
object Characteristics {
    private val TAG = Characteristics::class.java.simpleName

    /**
     * These strings serve both as the stored names and as the keys callers pass to
     * getCharacteristicUUID, so renaming one changes what callers must supply.
     */
    const val CHARACTERISTIC_SERVICE_CHANGED = "Service Changed"
    const val CHARACTERISTIC_BATTERY_LEVEL = "Battery Level"
    const val CHARACTERISTIC_SERIAL_NUMBER_STRING = "Serial Number String"
    const val CHARACTERISTIC_HARDWARE_REVISION = "Hardware Revision String"
    const val CHARACTERISTIC_FIRMWARE_REVISION_STRING = "Firmware Revision String"
    const val CHARACTERISTIC_SOFTWARE_REVISION_STRING = "Software Revision String"

    const val CHARACTERISTIC_CSR_GAIA_COMMAND_ENDPOINT = "CSR GAIA Command Endpoint"
    const val CHARACTERISTIC_CSR_GAIA_RESPONSE_ENDPOINT = "CSR GAIA Response Endpoint"
    const val CHARACTERISTIC_CSR_GAIA_DATA_ENDPOINT = "CSR GAIA Data Endpoint"

    const val CHARACTERISTIC_ALERT_CATEGORY_ID = "Alert Category ID"
    const val CHARACTERISTIC_ALERT_CATEGORY_ID_BIT_MASK = "Alert Category ID Bit Mask"
    const val CHARACTERISTIC_ALERT_LEVEL = "Alert Level"
    const val CHARACTERISTIC_ALERT_NOTIFICATION_CONTROL_POINT = "Alert Notification Control Point"
    const val CHARACTERISTIC_ALERT_STATUS = "Alert Status"

    const val CHARACTERISTIC_TX_POWER_LEVEL = "Tx Power Level"
    const val CHARACTERISTIC_DESCRIPTOR_VALUE_CHANGED = "Descriptor Value Changed"

    /**
     * Keys are lowercase UUID strings and values are the names above. Each name appears exactly
     * once, so a reverse lookup by name has at most one answer.
     */
    private val mCharacteristics = ArrayMap<String, String>()

    /**
     * The init block runs before any method of the object can be used, so the table is never seen
     * empty.
     */
    init {
        mCharacteristics["00002a05-0000-1000-8000-00805f9b34fb"] = CHARACTERISTIC_SERVICE_CHANGED
        mCharacteristics["00002a19-0000-1000-8000-00805f9b34fb"] = CHARACTERISTIC_BATTERY_LEVEL
        mCharacteristics["00002a25-0000-1000-8000-00805f9b34fb"] = CHARACTERISTIC_SERIAL_NUMBER_STRING
        mCharacteristics["00002a27-0000-1000-8000-00805f9b34fb"] = CHARACTERISTIC_HARDWARE_REVISION
        mCharacteristics["00002a26-0000-1000-8000-00805f9b34fb"] = CHARACTERISTIC_FIRMWARE_REVISION_STRING
        mCharacteristics["00002a28-0000-1000-8000-00805f9b34fb"] = CHARACTERISTIC_SOFTWARE_REVISION_STRING

        mCharacteristics["00001101-d102-11e1-9b23-00025b00a5a5"] = CHARACTERISTIC_CSR_GAIA_COMMAND_ENDPOINT
        mCharacteristics["00001102-d102-11e1-9b23-00025b00a5a5"] = CHARACTERISTIC_CSR_GAIA_RESPONSE_ENDPOINT
        mCharacteristics["00001103-d102-11e1-9b23-00025b00a5a5"] = CHARACTERISTIC_CSR_GAIA_DATA_ENDPOINT

        mCharacteristics["00002a43-0000-1000-8000-00805f9b34fb"] = CHARACTERISTIC_ALERT_CATEGORY_ID
        mCharacteristics["00002a42-0000-1000-8000-00805f9b34fb"] = CHARACTERISTIC_ALERT_CATEGORY_ID_BIT_MASK
        mCharacteristics["00002a06-0000-1000-8000-00805f9b34fb"] = CHARACTERISTIC_ALERT_LEVEL
        mCharacteristics["00002a44-0000-1000-8000-00805f9b34fb"] = CHARACTERISTIC_ALERT_NOTIFICATION_CONTROL_POINT
        mCharacteristics["00002a3f-0000-1000-8000-00805f9b34fb"] = CHARACTERISTIC_ALERT_STATUS

        mCharacteristics["00002a07-0000-1000-8000-00805f9b34fb"] = CHARACTERISTIC_TX_POWER_LEVEL
        mCharacteristics["00002a7d-0000-1000-8000-00805f9b34fb"] = CHARACTERISTIC_DESCRIPTOR_VALUE_CHANGED
    }

    /**
     * JvmField exposes this as a plain static field to Java callers instead of a getter.
     */
    @JvmField
    val CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    @JvmField
    val CHARACTERISTIC_PRESENTATION_FORMAT = UUID.fromString("00002904-0000-1000-8000-00805f9b34fb")

    /**
     * Scans the table by index and parses the first key whose value equals the name. For example,
     * "Battery Level" returns the UUID parsed from its key. An unknown or differently cased name
     * returns null.
     */
    @JvmStatic
    fun getCharacteristicUUID(name: String): UUID? {
        Log.d(TAG, "getCharacteristicUUID() name $name")
        // The containsValue test lets an unknown name return null without entering the index loop.
        if (mCharacteristics.containsValue(name)) {
            for (i in 0 until mCharacteristics.size) {
                if (mCharacteristics.valueAt(i) == name) {
                    Log.d(TAG, "getCharacteristicUUID() name $name, UUID ${mCharacteristics.keyAt(i)}")
                    return UUID.fromString(mCharacteristics.keyAt(i))
                }
            }
        }
        return null
    }

    /**
     * Returns a fixed fallback text instead of null. Matching is case-sensitive, so a UUID written
     * in uppercase gives "Unknown Characteristic"; UUID.toString() output is lowercase and
     * matches.
     */
    fun getCharacteristicName(uuid: String): String {
        val name = mCharacteristics.get(uuid)
        if (name != null) {
            Log.d(TAG, "getCharacteristicName() UUID $uuid, name $name")
            return name
        }

        return "Unknown Characteristic"
    }

    /**
     * Query if a UUID corresponds to a known characteristic.
     *
     * @param uuid The UUID String representing the characteristic.
     * @return Whether the characteristic UUID is known.
     */
    fun isCharacteristic(uuid: String?): Boolean {
        // No key in the table is null, so a null argument yields false.
        return mCharacteristics.containsKey(uuid)
    }
}
