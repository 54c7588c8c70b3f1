/*
 * A callback for code that can start the firmware update activity.
 */
package com.taltetix.rhaconnect.activities.settings

interface FirmwareUpdatePromptInterface {
    fun startFirmwareActivity()
}
