/*
 * Gives views and presenters that work with BluetoothService a common base. The presenter is
 * generic over its view type and holds a nullable service and a transport Int. It sends RHAP
 * packets through a RhapHandlerInterface. The view binds the GATT service and receives connection
 * and service lifecycle callbacks.
 */
package com.taltetix.rhaconnect.activities.contracts

import android.content.Intent
import android.os.Message
import com.taltetix.rhaconnect.services.BluetoothService
import com.rha_connect.qualcomm.qti.libraries.rhap.RHAP
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

/**
 * Shared contract for views and presenters that work with the [BluetoothService].
 */
interface ServiceContract {
    /**
     * Contract between BaseActivity, BaseScanningActivity and the [BluetoothService].
     */
    interface View {
        /**
         * The transport Int is restricted by the RHAP.Transport annotation, and the returned
         * Intent may be null.
         */
        fun getServiceClassIntent (@RHAP.Transport transport: Int) : Intent?
        fun onBluetoothDisconnected()
        fun onServiceConnected()
        fun onDisconnected()
        fun onDeviceConnected()
        fun onDeviceFailedToConnect()
        fun onServiceDisconnected()
        fun finishActivity()
        fun checkIfBluetoothIsEnabled()
        fun bindGattService (intent: Intent): Boolean
        fun handleMessageFromService(msg: Message)
    }

    /**
     * Contract between BaseActivity, BaseScanningActivity and the [BluetoothService].
     */
    interface Presenter<T : View> {
        var service : BluetoothService?
        var transport: Int
        /**
         * onCreate receives the view as type T, so each presenter works with its own view contract
         * without casting.
         */
        fun onCreate (view: T)
        fun startService () : Boolean
        fun onDestroy ()
        fun sendRHAPPacket(packet: ByteArray,
                           isOverwritable: Boolean,
                           rhapHandlerInterface: RhapHandlerInterface): Boolean
        fun handleMessageFromService(msg: Message)
        fun getRhapHandlerInterface(receivedData: ByteArray): RhapHandlerInterface?
        fun hasServiceInitialisedProperly(response: (Boolean) -> Unit)
    }
}
