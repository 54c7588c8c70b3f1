/*
 * Describes each supported headphone model with a numeric id, display name, two-letter product id
 * and product name, and answers per-model feature questions by matching `prodName` against the
 * constants. The companion lookups turn an id or name received elsewhere into a constant, falling
 * back to DEVICE_UNKNOWN. The firmware check reads the shared DeviceData state and the latest
 * versions held by DownloadHelper, so those must be filled before it can return true.
 */
package com.taltetix.rhaconnect.devices

import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.then

/**
 * Each lookup in the companion matches exactly one of these four fields, so keep them unique per
 * constant or the earlier-declared constant wins.
 */
enum class RhaDeviceType(val id: Int, val trueName: String, val prodId: String, val prodName: String) {

    DEVICE_UNKNOWN(0, "Unknown", "00", ""),
    DEVICE_BELL(1, "Bell", "BG", "truecontrol"),
    DEVICE_KELVIN(2, "Kelvin", "BH", "atlas"),
    DEVICE_MAXWELL(3, "Maxwell", "BM", "maxwell"),
    DEVICE_STEVENSON(4, "Stevenson", "BP", "test2"),
    DEVICE_STAFFA(5, "Staffa", "BI", "test3");

    /**
     * Case-sensitive replace of both placeholders; for Kelvin "ic_{PRODUCT}" becomes "ic_kelvin",
     * and the elvis supplies "headphones" whenever the `then` call yields null.
     */
    fun getCommonDeviceSubstitutedResourceReference(unsubstitutedResourceString: String): String =
            unsubstitutedResourceString
                    .replace("{PRODUCT}", trueName.lowercase(), false)
                    .replace("{DEVICE_TYPE}", isDeviceEarbud().then("earbuds") ?: "headphones", false)

    /**
     * Only Bell and Kelvin get a lower-cased name; every other model, including Maxwell, yields an
     * empty string.
     */
    val deviceName: String get() = when (prodName) {
        DEVICE_BELL.prodName -> DEVICE_BELL.trueName.lowercase()
        DEVICE_KELVIN.prodName -> DEVICE_KELVIN.trueName.lowercase()
        else -> ""
    }

    /**
     * Only Kelvin reports true.
     */
    fun hasGoogleAssistant(): Boolean = when (prodName) {
        DEVICE_STAFFA.prodName, DEVICE_BELL.prodName -> false
        DEVICE_KELVIN.prodName -> true
        else -> false
    }

    /**
     * True for Staffa, Bell, Maxwell and Stevenson; false for Kelvin and DEVICE_UNKNOWN.
     */
    fun isDeviceEarbud(): Boolean = when (prodName) {
        DEVICE_STAFFA.prodName -> true
        DEVICE_BELL.prodName -> true
        else -> when {
            prodName == DEVICE_KELVIN.prodName -> false
            prodName == DEVICE_MAXWELL.prodName -> true
            prodName == DEVICE_STEVENSON.prodName -> true
            else -> false
        }
    }

    /**
     * Only Bell supports the tour.
     */
    val isProductTourSupported: Boolean get() {
        return when (prodName) {
            DEVICE_STAFFA.prodName -> false
            DEVICE_BELL.prodName -> true
            DEVICE_KELVIN.prodName, DEVICE_MAXWELL.prodName -> false
            DEVICE_STEVENSON.prodName -> false
            else -> false
        }
    }

    /**
     * Returns false unless the connected firmware version parses to non-blank text and a non-blank
     * latest version exists for the model.
     */
    fun shouldShowFirmwareUpdate(): Boolean {

        val deviceData = DeviceData
        val versionFilled = deviceData.getParsedFirmwareVersion(deviceData.firmwareVersion).isNotBlank()

        if (!versionFilled) return false

        // Branches on the type stored in DeviceData; a null type becomes "" and so falls through
        // to false, as do all models other than Bell and Kelvin.
        val shouldUpdate = when (DeviceData.deviceType?.prodName ?: "") {

            // Comparison is delegated to DownloadHelper with the latest version first and the
            // connected device's parsed version second.
            DEVICE_BELL.prodName -> DownloadHelper.latestBellFirmwareVersion.isNotBlank()
                    && DownloadHelper.shouldUpdateFirmwareVersion(
                    DownloadHelper.latestBellFirmwareVersion,
                    deviceData.getParsedFirmwareVersion(deviceData.firmwareVersion))

            DEVICE_KELVIN.prodName -> DownloadHelper.latestKelvinFirmwareVersion.isNotBlank()
                    && DownloadHelper.shouldUpdateFirmwareVersion(
                    DownloadHelper.latestKelvinFirmwareVersion,
                    deviceData.getParsedFirmwareVersion(deviceData.firmwareVersion))

            else -> false
        }

        return shouldUpdate
    }

    companion object {

        /**
         * Linear scan in declaration order; an id with no match, like 99, returns DEVICE_UNKNOWN
         * rather than null.
         */
        fun identify(rhaDeviceId: Int): RhaDeviceType {

            for (device in values()) {
                if (device.id == rhaDeviceId) {
                    return device
                }
            }

            return DEVICE_UNKNOWN
        }

        /**
         * Exact, case-sensitive match on trueName, so "bell" does not find DEVICE_BELL.
         */
        fun identifyFromName(name: String): RhaDeviceType {

            for (device in values()) {
                if (device.trueName == name) {
                    return device
                }
            }

            return DEVICE_UNKNOWN
        }

        /**
         * Matches prodName, e.g. "atlas" resolves to DEVICE_KELVIN.
         */
        fun identifyFromProductName(name: String): RhaDeviceType {

            for (device in values()) {
                if (device.prodName == name) {
                    return device
                }
            }

            return DEVICE_UNKNOWN
        }

        /**
         * Matches the two-letter prodId, e.g. "BM" resolves to DEVICE_MAXWELL.
         */
        fun identifyFromProdId(prodId: String): RhaDeviceType {

            for(device in values()) {
                if(device.prodId == prodId) {
                    return device
                }
            }

            return DEVICE_UNKNOWN
        }

        /**
         * Besides answering, a match records the name in DeviceData.legacyProductName as a side
         * effect; null or any other name returns false and leaves it unchanged.
         */
        fun isDeviceLegacyRhaProduct(name: String? = null): Boolean {

            if (null != name) {
                when (name) {
                    "RHA Wireless", "RHA TrueConnect 2", "RHA TrueConnect", "MA650 Wireless", "MA750 Wireless" -> {
                        DeviceData.legacyProductName = name
                        return true
                    }
                }
            }

            return false
        }
    }
}
