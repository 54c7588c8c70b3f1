/*
 * Gson-mapped record for one product: display names, minimum app version, and firmware hash, size
 * and version, all held as strings, plus per-language entries.
 */
package com.taltetix.rhaconnect.utils

import com.google.gson.annotations.SerializedName

/**
 * Declaring languages as LinkedHashMap keeps language keys in the order they were inserted.
 */
data class Product(
    @SerializedName("productName") val productName: String,
    @SerializedName("displayName") val displayName: String,
    @SerializedName("minimumAppVersion") val minimumAppVersion: String,
    @SerializedName("firmwareHash") val firmwareHash: String,
    @SerializedName("firmwareSize") val firmwareSize: String,
    @SerializedName("firmwareVersion") val firmwareVersion: String,
    @SerializedName("languages") val languages:  LinkedHashMap<String, Language>,
    @SerializedName("version" ) val version: String
)
