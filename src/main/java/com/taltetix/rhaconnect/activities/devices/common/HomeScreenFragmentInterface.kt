/*
 * Lists what a host activity offers home screen fragments: connection state, handlers, an audio
 * manager and the device name, plus calls that request device status values and one that opens
 * another activity entering from the right.
 */
package com.taltetix.rhaconnect.activities.devices.common

import android.app.Activity
import android.media.AudioManager
import com.taltetix.rhaconnect.rhap.RemoteRhapManager
import com.taltetix.rhaconnect.rhap.handlers.RemoteRhapHandler

interface HomeScreenFragmentInterface {
    val isGattReady: Boolean
    val remoteGaiaHandler: RemoteRhapHandler?
    val remoteGaiaManager: RemoteRhapManager.RhapManagerListener?
    val audioManager: AudioManager?
    val deviceName: String
    fun requestSerialNumber()
    fun requestBatteryLevels()
    fun requestMasterSlaveStatus()
    fun requestFirmwareVersion()
    fun requestAutoTimerStatus()
    fun requestVoicePromptLanguage()
    fun requestWearDetectionStatus()
    fun requestSmartAssistantStatus()
    fun startActivityEnterFromRight(activity: Class<out Activity>)
}
