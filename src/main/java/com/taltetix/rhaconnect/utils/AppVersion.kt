/*
 * Gson-mapped pair of a flag list and a string-to-string products map, both empty by default.
 */
package com.taltetix.rhaconnect.utils

import com.google.gson.annotations.SerializedName

data class AppVersion(
    @SerializedName("flags")
    val flags: List<String> = emptyList(),

    @SerializedName("products")
    val products: Map<String, String> = emptyMap()
)
