/*
 * Splits a homescreen between a view and a presenter. The view extends the service view and takes
 * in GATT events, battery levels, bud positions, media state and EQ data. The presenter holds
 * connection state, device and product names, a location listener and a fragment id, and queues
 * RhaPacket objects.
 */
package com.taltetix.rhaconnect.activities.contracts

import android.location.LocationListener
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.gatt.GATTServices
import com.taltetix.rhaconnect.rhap.handlers.ANCRhapHandler
import com.taltetix.rhaconnect.rhap.handlers.MainRhapHandler
import com.taltetix.rhaconnect.utils.RhaPacket

/**
 * Contract between Common Homescreen Interfaces and Individual Homescreen Activities.
 */
interface CommonHomescreenContract {
    interface View : ServiceContract.View {

        fun getMainGaiaHandler () : MainRhapHandler?
        fun getAncHandler () : ANCRhapHandler?
        fun onGattReady()
        fun enableGattFeatures(gattServices: GATTServices?)
        fun featureSupported(feature: Int)
        fun receivedGattMessage(gattMessage: Int, content: Any)
        fun refreshConnectionState(state: Int, notify: Boolean)
        /**
         * rightBattery defaults to null, so a caller can pass only leftBattery; overriding
         * implementations cannot restate this default.
         */
        fun setBatteryLevels(leftBattery: Int, rightBattery: Int? = null)
        fun updateBudPosition(deviceData: DeviceData)
        fun updateBudPosition(data: ByteArray)
        fun updateMediaControls(isPaused: Boolean)
        fun debugProcessLostEarbudPositiion(data: ByteArray)
        fun setBottomNavigationClickable(isEnabled: Boolean)
        fun toggleEqButton(data: ByteArray)
    }

    interface Presenter {
        /**
         * Nullable and mutable, so implementations must supply a getter and a setter, and callers
         * must handle null.
         */
        var batteryLevel: Int?
        val deviceName : String
        val productName : String
        fun addPacketToGaiaQueue (packet: RhaPacket)
        fun getGAIAFeatures()
        val isDeviceConnected: Boolean
        fun setIsDeviceConnected(isConnected: Boolean)
        fun getLocationListener() : LocationListener
        var fragmentId: Int?
        fun getGeneralDeviceInformation()
    }
}
