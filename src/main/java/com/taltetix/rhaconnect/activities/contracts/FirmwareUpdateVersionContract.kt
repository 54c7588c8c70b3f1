/*
 * Couples the firmware update screen with its presenter: startUpgrade takes a nullable File,
 * progress reaches the view as a Double, and the view has separate prompts for lost connection,
 * low battery and errors.
 */
package com.taltetix.rhaconnect.activities.contracts

import com.taltetix.rhaconnect.utils.RhaPacket
import java.io.File

/**
 * Contract between Firmware Update Presenter and Firmware Update Activity.
 */
interface FirmwareUpdateVersionContract {
    interface View : ServiceContract.View {
        fun dismissLostConnectionPrompt()
        fun showLostConnectionPrompt()
        fun showUpgradeLowBatteryPrompt()
        fun showUpgradeErrorPrompt()
        fun updateProgress(progress: Double)
        fun updateBudBatteryCells()
        fun completeUpgrade()
        fun updateBatteryLevels()
        fun resumeUpdateUI()
        fun isUpgradeCancelled(isCancelled: Boolean)
        fun onReceiveRhapEvent(data: ByteArray)
    }

    interface Presenter {
        fun startUpgrade(file: File?)
        fun addPacketToGaiaQueue(packet: RhaPacket)
        fun setMTUSize(mtu: Int): Boolean
        /**
         * startTime is a mutable Long, so implementations must supply both a getter and a setter.
         */
        var startTime: Long
    }
}
