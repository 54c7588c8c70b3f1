/*
 * Gson-mapped manifest with a store version string, AppVersion entries keyed by string, and a
 * manifest version, each with a default value.
 */
package com.taltetix.rhaconnect.utils

import com.google.gson.annotations.SerializedName

data class AppManifest(

    @SerializedName("androidPlayStoreVersion")
    val androidPlayStoreVersion: String = "1.0.0",

    @SerializedName("appVersions")
    val appVersions: Map<String, AppVersion> = mapOf("all" to getDefaultAppVersion()),

    @SerializedName("version")
    val version: String = "1.0.0"
) {
    companion object {
        /**
         * The default map holds one entry under the key all, with no flags and a truecontrol
         * product mapped to an empty string.
         */
        private fun getDefaultAppVersion() = AppVersion(
            flags = emptyList(),
            products = mapOf(getDefaultBaseTrueControl())
        )

        private fun getDefaultBaseTrueControl() = "truecontrol" to ""
    }
}
