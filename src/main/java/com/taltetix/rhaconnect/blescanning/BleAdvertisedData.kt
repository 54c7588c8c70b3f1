package com.taltetix.rhaconnect.blescanning

/**
 * What BleScanRecordParser reads from an advertisement: the local name and the Manufacturer Specific
 * Data as a hex string (see BleScanRecordParser for its byte order).
 */
data class BleAdvertisedData(
    val name: String?,
    val manufacturerData: String?
)
