/*
 * Actions a customization screen needs: go back, and send one or all custom setting values to the
 * buds.
 */
package com.taltetix.rhaconnect.customisation

import com.taltetix.rhaconnect.rhap.handlers.RhapSendInterface

interface CustomizationSettingsInterface : RhapSendInterface {
    fun onBackPressed()
    fun sendCustomSettingToBuds(commandIndex: Int, value: Byte?)
    fun sendCustomSettingToBuds(customValues: ByteArray?)
}
