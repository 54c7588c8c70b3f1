package com.taltetix.rhaconnect.blescanning

import com.taltetix.rhaconnect.utils.ByteArrayUtils

/**
 * Walks the AD structures of a raw advertisement / scan response ([length][type][data...] until a
 * zero length or the end of the record).
 */
object BleScanRecordParser {
    private const val TYPE_SHORTENED_LOCAL_NAME = 0x08
    private const val TYPE_COMPLETE_LOCAL_NAME = 0x09
    private const val TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF

    /**
     * Returns the local name (complete preferred over shortened) and the Manufacturer Specific Data.
     * The manufacturer data is one little-endian field (company id first), so it is given as a hex
     * string most significant byte first: reversing its bytes again gives the field as sent.
     * Returns null for a null record.
     */
    fun parseAdvertisingData(advertisedData: ByteArray?): BleAdvertisedData? {
        advertisedData ?: return null
        var name: String? = null
        var manufacturerData: String? = null
        var index = 0
        while (index < advertisedData.size) {
            val length = advertisedData[index].toInt() and 0xFF
            if (length == 0 || index + length >= advertisedData.size) {
                break
            }
            val type = advertisedData[index + 1].toInt() and 0xFF
            val data = advertisedData.copyOfRange(index + 2, index + 1 + length)
            when (type) {
                TYPE_COMPLETE_LOCAL_NAME -> name = String(data, Charsets.UTF_8)
                TYPE_SHORTENED_LOCAL_NAME -> if (name == null) name = String(data, Charsets.UTF_8)
                TYPE_MANUFACTURER_SPECIFIC_DATA ->
                    manufacturerData = ByteArrayUtils.byteArrayToHexString(data.reversedArray(), false)
            }
            index += length + 1
        }
        return BleAdvertisedData(name, manufacturerData)
    }
}
