/*
 * Base presenter that links a screen's view to a BluetoothService: it binds the service for the
 * stored device address and transport, reacts to service messages, and pairs device replies with
 * the packets that were sent. sendRHAPPacket records each outgoing packet with its
 * RhapHandlerInterface in gaiaQueue before passing it to the service, and getRhapHandlerInterface
 * later finds and removes the entry matching a received reply, so a reply only reaches a handler
 * if its request went out through sendRHAPPacket. Connection and master-bud status are written to
 * the shared DeviceData object. Subclasses override handleMessageFromService and fall back to this
 * one for messages they do not take.
 */
package com.taltetix.rhaconnect.activities.presenters

import android.bluetooth.BluetoothAdapter
import android.os.Message

import com.taltetix.rhaconnect.activities.contracts.ServiceContract
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.services.BluetoothService
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.RhaPacket
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.orZero
import com.taltetix.rhaconnect.utils.then
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

import kotlin.experimental.and
import kotlin.experimental.inv

import timber.log.Timber

open class ServicePresenter<T : ServiceContract.View> : ServiceContract.Presenter<T> {

    /**
     * While null, sendRHAPPacket returns false without queuing and hasServiceInitialisedProperly
     * reports false.
     */
    protected var mService: BluetoothService? = null

    /**
     * -1 means no usable transport; startService sets 0 or 1 from DeviceData.transportType, and
     * the transport property can overwrite it directly.
     */
    private var mTransport = -1

    var view: T? = null

    /**
     * Sent packets still awaiting a reply, oldest first; filled by sendRHAPPacket and emptied one
     * match at a time by getRhapHandlerInterface.
     */
    val gaiaQueue = ArrayList<RhaPacket>()

    override fun onCreate(view: T) {
        this.view = view
    }

    override fun onDestroy() {
        this.view = null
    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            // Acts only when obj, read as an Int through orZero, gives 0; any other value of
            // message 0 is ignored.
            0 -> if ((msg.obj as? Int).orZero() == 0) {
                DeviceData.isConnected = false
                val defaultAdapter = BluetoothAdapter.getDefaultAdapter()
                // Report the disconnect while Bluetooth is on, otherwise ask for Bluetooth to be enabled
                if (defaultAdapter.isEnabled) {
                    view?.onDisconnected()
                } else {
                    view?.checkIfBluetoothIsEnabled()
                }
            }
            3 -> {
                val bytes = msg.obj as? ByteArray
                if (bytes != null) {

                    val gaiaPacket = Utils.createPacketFromByteArray(bytes)
                    Timber.d("GAIA_PACKET ${ByteArrayUtils.byteArrayToHexString(bytes)}")
                    gaiaPacket?.let {

                        // Vendor notification telling which bud is master
                        if ((it.commandId and NOTIFICATION_COMMAND_BIT) == NOTIFICATION_COMMAND_BIT && it.vendorId == 1636
                            && it.commandId == Commands.NOTIFICATION_MASTER_SLAVE_STATUS_CHANGE) {
                            val payload = it.payload
                            // Both payload[0] and payload[1] are read below, so a shorter payload
                            // is reported as a HARD error and the message is dropped.
                            if (payload.size < 2) {
                                Tracking.logException(null, "'NOTIFICATION_MASTER_SLAVE_STATUS_CHANGE' payload size not sufficient")
                                RhaError.handleError(
                                    "App.Invalid payload size",
                                    RhaError.ErrorType.HARD,
                                    it.command
                                )
                                return
                            }
                            DeviceData.apply {
                                // Example: payload [1, 1] gives isLeftBudMaster false,
                                // isRightBudMaster true and isSlaveBudConnected true; a first byte
                                // other than 0 or 1 leaves both master flags false and raises the
                                // error below.
                                isLeftBudMaster = payload[0].toInt().orZero() == LEFT_BUD_MASTER_STATUS
                                isRightBudMaster = payload[0].toInt().orZero() == RIGHT_BUD_MASTER_STATUS
                                isSlaveBudConnected = payload[1].toInt().orZero() == SLAVE_BUD_ON_STATUS
                                if (!isLeftBudMaster && !isRightBudMaster) {
                                    Tracking.logException(null, "No bud currently has master status")
                                    RhaError.handleError(
                                        "App.No bud is master",
                                        RhaError.ErrorType.HARD,
                                        it.command
                                    )
                                }
                            }
                        }
                    }
                } else {
                    Tracking.handleByteCastError(msg, ByteArray::class.java)
                }
            }
        }
    }

    /**
     * Returns false without binding when the address is blank or invalid, or when
     * DeviceData.transportType is neither 0 nor 1; otherwise it adds the address to the view's
     * Intent for that transport and returns bindGattService's result, or false when there is no
     * view.
     */
    override fun startService(): Boolean {

        val macAddress = DeviceData.macAddress
        if (macAddress.isNullOrBlank() || !BluetoothAdapter.checkBluetoothAddress(macAddress)) {
            Timber.w("startService MacAddress is null! If your trying to connect to a Bell Gatt Server, make sure you've set the transport to BLE")
            return false
        }
        mTransport = when (DeviceData.transportType) {
            0 -> 0
            1 -> 1
            else -> -1
        }

        if (mTransport == -1) {
            return false
        }
        val gaiaServiceIntent = view?.getServiceClassIntent(mTransport)
        gaiaServiceIntent?.putExtra("Device Bluetooth address", macAddress)

        return gaiaServiceIntent?.let { view?.bindGattService(it) }.orFalse()
    }

    /**
     * For a mock device it returns without calling response at all; otherwise response gets true
     * only when mService exists and connectToDevice succeeds.
     */
    override fun hasServiceInitialisedProperly(response: (Boolean) -> Unit) {
        val deviceMacAddress = DeviceData.macAddress
        if (DeviceData.isMockDevice) {
            return
        }

        // Attempt to connect
        if (mService?.connectToDevice(deviceMacAddress).orFalse()) {
            response.invoke(true)
        } else {
            Tracking.logException(null, "connection failed")
            response.invoke(false)
        }
    }

    override var service: BluetoothService?
        get() = mService
        set(service) {
            this.mService = service
        }

    override var transport: Int
        get() = mTransport
        set(transport) {
            this.mTransport = transport
        }


    override fun sendRHAPPacket(

        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface

    ): Boolean {
        // Header offset: 0 for transport type 0, otherwise 4
        val isTurnDeviceOnToggleButton = (DeviceData.transportType == 0).then(0) ?: 4
        // 0x80 tests the top bit of the byte at offset + 2, which with the byte after it forms the
        // command value reported below; the error is raised but the packet is still queued and
        // sent.
        val gaiaResponseTrigger = 128.toByte()

        // A set response bit means the packet was returned from the device
        if (packet.size >= isTurnDeviceOnToggleButton + 3 &&
            (packet[isTurnDeviceOnToggleButton + 2] and gaiaResponseTrigger) == gaiaResponseTrigger) {

            Tracking.logException(null, "Trying to send a packet that has been returned from device ${ByteArrayUtils.byteArrayToHexString(packet)}")
            RhaError.handleError(
                "Ble. Incorrect command",
                RhaError.ErrorType.SOFT,
                (packet[isTurnDeviceOnToggleButton + 2] * 256) + packet[isTurnDeviceOnToggleButton + 3]
            )
        }
        // Inside run the receiver is the BluetoothService, so the two-argument sendRHAPPacket
        // below goes to the service, not back here; the packet is queued first and stays queued
        // even if sending returns false.
        return service?.run {
            val queuedPacket = RhaPacket(packet, rhapHandlerInterface)
            gaiaQueue.add(queuedPacket)
            Timber.d("gaiaQueue added packet ${ByteArrayUtils.byteArrayToHexString(packet)}")

            sendRHAPPacket(
                packet,
                isOverwritable
            )

        } ?: run {
            false
        }
    }

    /**
     * Returns the handler of the oldest queued packet whose bytes from the header offset match
     * receivedData once its response bit is cleared, and removes that packet from gaiaQueue;
     * returns null when none match. The caller's array is left unchanged because a copy is edited.
     */
    override fun getRhapHandlerInterface(receivedData: ByteArray): RhapHandlerInterface? {
        val data = receivedData.copyOf()

        // Header offset: 0 for transport type 0, otherwise 4
        val isTurnDeviceOnToggleButton = (DeviceData.transportType == 0).then(0) ?: 4

        val gaiaResponseTrigger = 128.toByte()

        // Clear the response bit so the data can be compared with the sent packets
        with (isTurnDeviceOnToggleButton) {
            if (data.size >= this + 3){
                data[this + 2] = (receivedData[this + 2] and gaiaResponseTrigger.inv())
            }
        }

        gaiaQueue.forEach { gaiaPacket ->
            // Check that the four bytes after the offset are the same
            val minSize = Math.min(Math.min(data.size, gaiaPacket.gaiaPacket.size), isTurnDeviceOnToggleButton+4)
            var isMatchingQueueItem = true
            // Example with offset 4: indexes 4 to 7 are compared, so a sent 00 0A 02 01 matches a
            // reply 00 0A 82 01 after 0x82 becomes 0x02. A shorter array compares fewer bytes, and
            // one ending at or before the offset compares none, so the first queued packet
            // matches.
            for (i in isTurnDeviceOnToggleButton until minSize) {
                if (data[i] != gaiaPacket.gaiaPacket[i]) {
                    isMatchingQueueItem = false
                }
            }
            if (isMatchingQueueItem) {

                if (gaiaQueue.remove(gaiaPacket)) {
                    Timber.d("getGaiaHandlerInterface gaiaQueue removed packet from queue ${ByteArrayUtils.byteArrayToHexString(data)}")
                    return gaiaPacket.rhapHandlerInterface
                }
                else {
                    Timber.d("getGaiaHandlerInterface gaiaQueue failed to remove packet from queue ${ByteArrayUtils.byteArrayToHexString(data)}")
                    gaiaQueue.forEach {
                        Timber.d("getGaiaHandlerInterface remaining packets in gaiaQueue ${ByteArrayUtils.byteArrayToHexString(it.gaiaPacket)}")
                    }
                    return gaiaPacket.rhapHandlerInterface
                }
            }
        }
        Timber.d("getGaiaHandlerInterface failed to find corresponding packet in the queue ${ByteArrayUtils.byteArrayToHexString(data)}")
        gaiaQueue.forEach {
            Timber.d("getGaiaHandlerInterface remaining packets in gaiaQueue ${ByteArrayUtils.byteArrayToHexString(it.gaiaPacket)}")
        }

        return null
    }

    companion object {
        const val RESPONSE_COMMAND_BIT = 32768 //(Hex 8000)
        const val NOTIFICATION_COMMAND_BIT = 64 //(Hex 40)
        /**
         * Clears the response bit: 0x8201 and 0x7FFF gives 0x0201, so a reply's command equals the
         * command that was sent.
         */
        const val COMMAND_MASK = 32767 //(Hex 7FFF)

        // MasterSlaveStatusChange
        const val LEFT_BUD_MASTER_STATUS = 0
        const val RIGHT_BUD_MASTER_STATUS = 1
        /**
         * SLAVE_BUD_ON_STATUS is compared with payload[1], the other two with payload[0].
         */
        const val SLAVE_BUD_ON_STATUS = 1
    }

}
