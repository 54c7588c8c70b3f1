/*
 * One selectable setting: title and optional description resources, a callback and a byte value.
 */
package com.taltetix.rhaconnect.customisation

data class Option(
    val titleResId: Int,
    val descriptionResId: Int?,
    val callback: (Int) -> Unit,
    val value: Byte
)
