package com.taltetix.rhaconnect.rhap.handlers

interface ProductInterface : RhapSendInterface {
    val ancLevel: Boolean
    fun setAncLevel(level: Int)

    val environmentLevel: Boolean
    fun setEnvironmentLevel(level: Int)

    val speechLevel: Boolean
    fun setSpeechLevel(level: Int)
}
