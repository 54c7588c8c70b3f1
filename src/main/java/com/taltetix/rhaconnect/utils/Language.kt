/*
 * Gson model of a language's voice prompt hash, size and localized descriptions; size is kept as
 * text.
 */
package com.taltetix.rhaconnect.utils

import com.google.gson.annotations.SerializedName

data class Language(
        @SerializedName("voicePromptHash")
        val voicePromptHash: String,
        @SerializedName("voicePromptSize")
        val voicePromptSize: String,
        @SerializedName("localizedDescription")
        val localizedDescription: List<String>)
