/*
 * Callbacks a host activity implements for FirmwareBatteryFragment's title, button text and file
 * size.
 */
package com.taltetix.rhaconnect.activities.settings.firmware

interface FirmwareBatteryFragmentInterface {
    fun handleCurrentDownload()
    fun setActivityTitle()
    fun setGeneralButtonText()
    fun getFileSize(): String
}
