/*
 * Gson-mapped FAQ for one product, with question-and-answer lists keyed by language.
 */
package com.taltetix.rhaconnect.utils

import com.google.gson.annotations.SerializedName

data class ProductFAQ(
    @SerializedName("productName") val productName: String,
    @SerializedName("languages") val languages:  LinkedHashMap<String, List<QnA>>
)
