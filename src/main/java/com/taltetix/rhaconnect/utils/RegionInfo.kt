/*
 * Wraps a map from string keys to RegionData entries, read by Gson.
 */
package com.taltetix.rhaconnect.utils

import com.google.gson.annotations.SerializedName

data class RegionInfo(
    @SerializedName("regionMap")
    val regionMap: Map<String, RegionData> = mapOf()
)
