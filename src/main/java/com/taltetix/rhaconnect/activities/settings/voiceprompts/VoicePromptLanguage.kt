/*
 * Lists the voice prompt languages with their integer codes and converts codes or names back into
 * languages or display text. Lookups return null for a code or name that is not listed.
 */
package com.taltetix.rhaconnect.activities.settings.voiceprompts

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.utils.appContext

enum class VoicePromptLanguage(val value: Int) {
    ENGLISH(0),
    CHINESE(1),
    FRENCH(2),
    GERMAN(3),
    ITALIAN(4),
    JAPANESE(5),
    KOREAN(6),
    RUSSIAN(7),
    SPANISH(8);

    companion object {

        /**
         * values() is cached once, so each lookup does not create a new array.
         */
        val values = values()
        /**
         * Searches linearly by code: 5 gives JAPANESE, and 9 gives null.
         */
        fun valueOf(value: Int): VoicePromptLanguage? = values.find { it.value == value }

        /**
         * Matches the name without regard to case, so "french" gives the French string resource.
         * When there is no app context it falls back to fixed English text, and a null or unknown
         * name gives null.
         */
        fun translatedName(language: String?): String? = when(language?.uppercase()) {
            "ENGLISH" -> appContext()?.getString(R.string.language_english) ?: "English"
            "CHINESE" -> appContext()?.getString(R.string.language_chinese) ?: "Chinese"
            "FRENCH" -> appContext()?.getString(R.string.language_french) ?: "French"
            "GERMAN" -> appContext()?.getString(R.string.language_german) ?: "German"
            "ITALIAN" -> appContext()?.getString(R.string.language_italian) ?: "Italian"
            "JAPANESE" -> appContext()?.getString(R.string.language_japanese) ?: "Japanese"
            "KOREAN" -> appContext()?.getString(R.string.language_korean) ?: "Korean"
            "RUSSIAN" -> appContext()?.getString(R.string.language_russian) ?: "Russian"
            "SPANISH" -> appContext()?.getString(R.string.language_spanish) ?: "Spanish"
            else -> null
        }
    }
}
