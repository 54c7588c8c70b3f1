/*
 * Holds a country code and an optional language code, which Gson fills from JSON.
 */
package com.taltetix.rhaconnect.utils

import com.google.gson.annotations.SerializedName

data class RegionData(
    @SerializedName("countryCode")
    val countryCode: String = "",
    @SerializedName("languageCode")
    val languageCode: String? = null
)
