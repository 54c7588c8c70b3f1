/*
 * Abstract base over the library RhapManager that switches its debug logs off at construction and
 * builds packets carrying mVendor. It chooses between the BLE and BR/EDR packet classes at each
 * call from shared device state.
 */
package com.taltetix.rhaconnect.rhap

import com.taltetix.rhaconnect.devices.DeviceData
import com.rha_connect.qualcomm.qti.libraries.rhap.RHAP
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapManager
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacketBLE
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacketBREDR

/**
 * Abstract class to define basic APIs and shared variables
 */
abstract class ARhapManager(@RHAP.Transport transportType: Int) : RhapManager(transportType) {
    private val mVendor = 1636

    //---------------------------------------------------------------------------------------------
    /**
     * Default constructor
     */
    init {
        // Base-class init runs before any subclass initialiser, so logging is off before subclass
        // setup begins.
        showDebugLogs(false)
    }

    //---------------------------------------------------------------------------------------------
    // Transport type 0 is BLE, anything else BR/EDR
    open fun createPacket(command: Int): RhapPacket {
        // The check reads the shared DeviceData.transportType at call time, not the transportType
        // given to the constructor. A packet built after that field changes follows the new value.
        return if (DeviceData.transportType == 0) {
            RhapPacketBLE(mVendor, command)
        } else {
            RhapPacketBREDR(mVendor, command)
        }
    }

    //---------------------------------------------------------------------------------------------
    open fun createPacket(command: Int, payload: ByteArray): RhapPacket {
        return if (DeviceData.transportType == 0) {
            RhapPacketBLE(mVendor, command, payload)
        } else {
            RhapPacketBREDR(mVendor, command, payload)
        }
    }
}
