/*
 * Extends RhapSendInterface with get/set pairs for ANC, environment and speech levels; the getters
 * return Boolean, not the level.
 */
package com.taltetix.rhaconnect.rhap.handlers

interface ProductInterface : RhapSendInterface {
    fun getAncLevel(): Boolean
    fun setAncLevel(level: Int)

    fun getEnvironmentLevel(): Boolean
    fun setEnvironmentLevel(level: Int)

    fun getSpeechLevel(): Boolean
    fun setSpeechLevel(level: Int)
}
