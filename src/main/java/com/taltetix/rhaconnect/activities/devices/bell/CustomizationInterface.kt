/*
 * Declares what a customization screen supplies: titles, an image, a button position, an option
 * list, a per-position settings byte, and packet and back-press handling.
 */
package com.taltetix.rhaconnect.activities.devices.bell

import android.graphics.drawable.Drawable
import com.taltetix.rhaconnect.customisation.Option

interface CustomizationInterface {
    fun getSettings(position: Int): Byte
    fun onRemoveRHAPPacket(data: ByteArray): Boolean
    fun onBackPressed()
    fun getMainTitle(): String
    fun getSubTitle(): String
    fun getImage(): Drawable
    fun getButtonPosition(): Int
    fun getOptions(): Array<Option>
}
