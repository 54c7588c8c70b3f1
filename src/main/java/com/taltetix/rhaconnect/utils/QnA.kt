/*
 * Gson-mapped pair of one FAQ question and its answer.
 */
package com.taltetix.rhaconnect.utils

import com.google.gson.annotations.SerializedName

data class QnA (
    @SerializedName("question") val question: String,
    @SerializedName("answer") val answer  : String
)
