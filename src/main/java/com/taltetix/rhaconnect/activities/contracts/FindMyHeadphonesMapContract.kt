/*
 * Defines the map screen's contract. The view sends or cancels an alert, exposes a nullable
 * BluetoothAdapter and redraws the left, right or combined bud state. The presenter also
 * implements PlayAlertInterface and takes connection status events for a Device.
 */
package com.taltetix.rhaconnect.activities.contracts

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import com.taltetix.rhaconnect.database.entity.Device
import com.taltetix.rhaconnect.find.ConnectionStatusEvent
import com.taltetix.rhaconnect.find.PlayAlertInterface

/**
 * Contract for Location tracking presenter and activity interactions.
 */
interface FindMyHeadphonesMapContract {
    interface View: ServiceContract.View {
        fun sendAlert()
        fun cancelAlert()
        fun getBluetoothAdapter(): BluetoothAdapter?
        fun updateBud(isConnected: Boolean, isSelected: Boolean, date: Long)
        fun updateLeftBud(isConnected: Boolean, isSelected: Boolean)
        fun updateRightBud(isConnected: Boolean, isSelected: Boolean)
        fun finish()
    }

    interface Presenter: PlayAlertInterface {
        fun getDevice(intent: Intent, application: Application)
        /**
         * Each side's selection change carries a Long date alongside isSelected, matching the date
         * parameter that the view's updateBud takes.
         */
        fun changeLeftSelectedState(
            isSelected: Boolean,
            date: Long
        )
        fun changeRightSelectedState(
            isSelected: Boolean,
            date: Long
        )
        fun connectionStatusChange(event: ConnectionStatusEvent, device: Device)

        fun setConnected()
    }
}
