/*
 * Presenter shared by the home screens that turns messages from the Bluetooth service into view
 * updates and shared device state. handleMessageFromService routes each message by its what code
 * to a private handler; the packet handlers rebuild an RHAP packet from the message bytes, sort it
 * by its command bits, and pass it to a packet handler interface, the ANC handler or the view.
 * Connection, bud-role and battery state go into the DeviceData singleton, which other screens
 * also read. A connection triggers the product-name lookup, and a GAIA-ready message restores or
 * requests the supported features. Malformed or unexpected input is logged through Tracking and
 * usually reported through RhaError as a hard error.
 */
package com.taltetix.rhaconnect.activities.presenters

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.location.Location
import android.location.LocationListener
import android.os.Bundle
import android.os.Message

import com.taltetix.rhaconnect.activities.contracts.CommonHomescreenContract
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.gatt.GATTServices
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.DownloadHelper
import com.taltetix.rhaconnect.utils.PacketList
import com.taltetix.rhaconnect.utils.RhaPacket
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.taltetix.rhaconnect.utils.debugToast
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.orZero
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapUtils
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket

import java.math.BigInteger

import timber.log.Timber

/**
 * Presenter for managing things that are common to the home screens (e.g. connection state)
 */
class CommonHomescreenPresenter : ServicePresenter<CommonHomescreenContract.View>(), CommonHomescreenContract.Presenter {
    /**
     * Changes only when a manifest product matches the connected device type, so a failed match
     * leaves the previous name in place.
     */
    override var productName: String = ""
        private set
    override var deviceName : String = ""
        private set

    override var fragmentId: Int? = null
    override var batteryLevel: Int? = 0
        set(battery) { field = battery.orZero() }

    /**
     * Updated only while DeviceData reports a connection; fixes that arrive while disconnected are
     * dropped and the older value stays.
     */
    private var lastLocation: Location? = null

    /**
     * Indexed by feature id, where true means the feature is supported; getGAIAFeatures reads it
     * to rebuild the view's feature state.
     */
    private var gaiaFeatures: BooleanArray = BooleanArray(5)

    /**
     * Handed out through getLocationListener, so whoever registers it for updates controls when
     * lastLocation changes.
     */
    private val locationListener: LocationListener = object: LocationListener {
        override fun onLocationChanged(location: Location?) {
            Timber.d("onLocationChanged ${location?.latitude} ${location?.longitude} is connected ${DeviceData.isConnected}")
            if (DeviceData.isConnected) {
                lastLocation = location
            }
        }

        // Provider and status changes are not acted on; only location fixes matter here.
        override fun onProviderEnabled(provider: String) {

        }

        override fun onProviderDisabled(provider: String) {

        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

        }
    }

    companion object {
        /**
         * Compared against the first byte of the master/slave notification payload: 0 marks the
         * left bud as master, 1 marks the right bud.
         */
        const val IS_MASTER_BUD = 1
        const val IS_SLAVE_BUD = 0

        val TAG: String = CommonHomescreenPresenter::class.java.simpleName
    }

    /*
        Retrieve information relating to the product model (e.g. for naming the device) and name of paired device
     */
    override fun getGeneralDeviceInformation(){
        // A missing service or device yields an empty name rather than null, and the product is
        // matched on the device type's prodName, also defaulting to empty.
        deviceName = service?.device?.name.orEmpty()
        DownloadHelper.productManifest
                .productList
                .find { product ->
                    product.productName == DeviceData.deviceType?.prodName.orEmpty()
                }?.let { product ->
                    productName = product.displayName
                }

        // Saved even when empty, so a disconnected lookup overwrites any previously stored name.
        SharedPref.instance().setDeviceName(deviceName)
    }

    override fun getLocationListener() = locationListener

    /**
     * Add a GAIA packet to the GAIA queue
     */
    override fun addPacketToGaiaQueue(packet: RhaPacket) {
        Timber.d("GaiaQueue: added packet ${ByteArrayUtils.byteArrayToHexString(packet.gaiaPacket)}")
        // Appends to the gaiaQueue inherited from ServicePresenter; this method does not send or
        // log anything beyond the queue entry.
        gaiaQueue.add(packet)
    }

    override fun getGAIAFeatures() {

        // Turns the flag array into the list of indices set to true; for example, flags [true,
        // false, true, false, false] give features 0 and 2.
        val listOfSupportedGAIAFeature = mutableListOf<Int>().apply {
            gaiaFeatures.mapIndexed { index: Int, isSupported: Boolean ->
                if (isSupported) {
                    add(index)
                }
            }
        }

        var count = 0

        // Each restored feature is reported to the view separately, so afterwards count equals the
        // number of supported indices.
        for (feature in listOfSupportedGAIAFeature) {
            view?.featureSupported(feature)
            count++
        }

        // No features restored yet: ask the connected device for its supported features
        if (count == 0 && (service?.connectionState == BluetoothProfile.STATE_CONNECTED) && service?.isGaiaReady.orFalse()) {
            // The request is sent only when the service is connected and GAIA is ready; otherwise
            // nothing is asked, and a later GAIA-ready message runs this method again through
            // handleRhapReady.
            view?.getMainGaiaHandler()?.getSupportedFeatures()
        }

        if (count != 0) {
            Timber.i("App is ready to be used: all GAIA features have been restored.")
        }
    }

    // Message codes sent by the Bluetooth service
    override fun handleMessageFromService(msg: Message) {
        // Codes not listed here are ignored without logging.
        when (msg.what) {
            0 -> {
                handleConnectionStateChange(msg)
            }

            3 -> {
                handlePacket(msg)
            }

            4 -> {
                handleRhapReady()
            }

            10 -> {
                handleGaiaPacketSentSuccessfully(msg)
            }

            8 -> {
                handleGaiaPacketOverwritten(msg)
            }

            11 -> {
                handleGaiaBatteryLevelUpdate(msg)
            }

            9 -> {
                handleErrorPacketNotSent(msg)
            }

            5 -> {
                handleGattReady()
            }

            2 -> {
                handleGattSupport(msg)
            }

            6 -> {
                handleGattMessage(msg)
            }
        }
    }

    /**
     * Backed by the DeviceData singleton, so setting it here changes the flag for every reader of
     * DeviceData.
     */
    override val isDeviceConnected get() = DeviceData.isConnected

    override fun setIsDeviceConnected(isConnected: Boolean) {
        DeviceData.isConnected = isConnected
    }

    /**
     * The message obj must be a boxed Int connection state; anything else is reported through
     * Tracking.handleByteCastError and the view is not refreshed.
     */
    private fun handleConnectionStateChange(msg: Message) {
        (msg.obj as? Int)?.let { connectionState: Int ->
            view?.refreshConnectionState(connectionState, true)
            Timber.d("Handle a message from Bluetooth service: " +
                    "CONNECTION_STATE_HAS_CHANGED: ${when (connectionState) {
                        0 -> "DISCONNECTED"
                        1 -> "CONNECTING"
                        2 -> "CONNECTED"
                        3 -> "DISCONNECTING"
                        else -> "UNKNOWN"
                    }
                    }")

            // Only a fully connected state triggers the product and device-name lookup; connecting
            // and disconnecting are shown but cause no lookup.
            if (connectionState == BluetoothProfile.STATE_CONNECTED) {
                getGeneralDeviceInformation()
            }

            // On disconnect the shared flag is cleared and navigation is locked before the view
            // decides which flow to show.
            if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                DeviceData.isConnected = false
                Timber.d("Device disconnected; navbar disabled")
                view?.setBottomNavigationClickable(false)
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                // An enabled adapter means the link itself dropped, so the disconnected flow runs;
                // a disabled adapter sends the user to the Bluetooth check instead.
                if (bluetoothAdapter.isEnabled) {
                    view?.onDisconnected()
                } else {
                    view?.checkIfBluetoothIsEnabled()
                }
            }
        } ?: Tracking.handleByteCastError(msg, Int::class.java)
    }

    /**
     * A message whose obj is not GATTServices is handled like an unsupported RHAP service: the
     * activity finishes and DeviceData is cleared.
     */
    private fun handleGattSupport(msg: Message) {
        val gattSupport = msg.obj as? GATTServices
        val isGattSupported = gattSupport?.gattServiceRhap?.isSupported

        if (!isGattSupported.orFalse()) {
            debugToast("Gaia service not supported", 1)
            view?.finishActivity()
            DeviceData.clearDeviceData()
            return
        }

        // GATT features are enabled only once the service reports GATT ready; otherwise the
        // GATT-ready message enables them later through handleGattReady.
        if (service?.isGattReady.orFalse()) {
            view?.enableGattFeatures(gattSupport)
        }

        Timber.d("Handle a message from Bluetooth service: GATT_SUPPORT")
    }

    /**
     * Sorts a received packet by its command bits: bit 0x8000 marks an acknowledgement, bit 0x40 a
     * notification, and packets with neither bit are errors only when from vendor 1636 and no
     * upgrade is running.
     */
    protected fun handlePacket(msg: Message) {
        val packetBytes = msg.obj as? ByteArray
        if (packetBytes != null) {
            // Bytes that cannot be parsed give a null packet, and such packets are dropped without
            // any report.
            val packet = Utils.createPacketFromByteArray(packetBytes as ByteArray?)
            Timber.d("RHAP_PACKET ${ByteArrayUtils.byteArrayToHexString(packetBytes)}")
            if (packet != null) {
                val cmd = packet.commandId
                // The acknowledged command id is the command with the top bit cleared; for
                // example, command 0x822B gives 0x022B, which is 555 and is dropped.
                if ((cmd and 0x8000) == 0x8000) {
                    // Acknowledgements for command 555 are ignored
                    if (555 == (cmd and 0x7fff)) {
                        return
                    }

                    // The handler is looked up from the raw bytes, and the packet goes into
                    // PacketList only when a handler exists.
                    val packetHandler = getRhapHandlerInterface(packetBytes)
                    if (packetHandler != null) {
                        packetHandler.onReceiveRHAPPacket(packetBytes)
                        PacketList.addPacket(2, packetBytes)
                    }
                } else if ((cmd and 0x40) == 0x40) {
                    // Every notification-flagged packet is recorded before the vendor check,
                    // including those from an unrecognised vendor.
                    PacketList.addPacket(2, packetBytes)
                    val vendorId = packet.vendorId
                    // Only vendor 1636 notifications are decoded; any other vendor is logged and
                    // raised as a hard error carrying the command id.
                    if (vendorId == 1636) {
                        if (cmd == Commands.NOTIFICATION_ANC || cmd == Commands.NOTIFICATION_SPEECH ||
                                cmd == Commands.NOTIFICATION_ENV || cmd == Commands.NOTIFICATION_QA) {
                            Timber.d("Received ANC Notification")
                            view?.getAncHandler()?.onReceiveNotification(packetBytes)
                        } else if (cmd == Commands.NOTIFICATION_BATTERY) {
                            // Accepts a payload of one or two bytes, the first for the left bud
                            // and an optional second for the other; for example, [0x50] gives
                            // setBatteryLevels(80, null). Bytes are signed, so 0xC8 becomes -56.
                            if (packet.payload.size.orZero() <= 0 || packet.payload.size.orZero() >= 3) {
                                Tracking.logException(message = "handlePacket. Error! Invalid battery payload length ${packet.payload.size.orZero()}")
                                RhaError.handleError("Ble.Invalid payload length", RhaError.ErrorType.HARD, 0)
                            } else {
                                view?.setBatteryLevels(packet.payload[0].toInt().orZero(), packet.payload.getOrNull(1)?.toInt())
                            }
                        } else if (cmd == Commands.NOTIFICATION_MASTER_SLAVE_STATUS_CHANGE) {
                            // Exactly two bytes are required: for payload [1, 1], isRightBudMaster
                            // and isSlaveBudConnected become true and isLeftBudMaster false; a
                            // first byte other than 0 or 1 clears both master flags.
                            if (packet.payload.size.orZero() == 2) {
                                // Set master slave flags for master and slave devices.
                                with(DeviceData) {
                                    isLeftBudMaster = packet.payload[0].toInt().orZero() == IS_SLAVE_BUD
                                    isRightBudMaster = packet.payload[0].toInt().orZero() == IS_MASTER_BUD
                                    isSlaveBudConnected = packet.payload[1].toInt().orZero() == 1
                                }
                                view?.updateBudPosition(packet.payload)
                            } else {
                                Tracking.logException(message = "handlePacket. Error! Invalid master slave payload length ${packet.payload.size.orZero()}")
                                RhaError.handleError("Ble.Invalid master/slave payload length", RhaError.ErrorType.HARD, 0)
                            }
                        } else if (cmd == Commands.NOTIFICATION_PLAY_PAUSE) {
                            if (packet.payload.size.orZero() == 1) {
                                // A Byte prints as its decimal value, so only a byte of 1 reports
                                // playing; for example, 0 or 2 both report paused.
                                view?.updateMediaControls("1" == packet.payload[0].toString())
                            } else {
                                Tracking.logException(message = "handlePacket. Error! Invalid play/pause payload length ${packet.payload.size.orZero()}")
                                RhaError.handleError("Ble.Invalid play/pause payload length", RhaError.ErrorType.HARD, 0)
                            }
                        } else if (cmd == 96 && "ch" == "beta") {
                            view?.debugProcessLostEarbudPositiion(packetBytes)
                        }

                        // Evaluated after the if-chain above, so wear-detection packets are
                        // forwarded to their handler whichever notification branch ran first.
                        when (cmd and 0x7fff) {
                            Commands.COMMAND_SET_WEAR_DETECTION,
                            Commands.COMMAND_GET_WEAR_DETECTION -> {
                                var gaiaInterface: RhapHandlerInterface?
                                gaiaInterface = getRhapHandlerInterface(packetBytes)
                                if (gaiaInterface != null) {
                                    gaiaInterface.onReceiveRHAPPacket(packetBytes)
                                }
                                gaiaInterface ?: Tracking.logException(message = "handleMessageFromService GAIA_PACKET gaiaInterface " +
                                        "is null for packet ${RhapUtils.getGAIACommandToString(cmd)} ${RhapUtils.dumpPacket(packet)}")
                            }
                        }
                    } else {
                        Tracking.logException(message = "handleMessageFromService GAIA_PACKET Notification received on incorrect Vendor " +
                                "${RhapUtils.getGAIACommandToString(packet.command and 0xfff)} ${RhapUtils.dumpPacket(packet)}")
                        RhaError.handleError("Ble.Unregonized vendor $cmd", RhaError.ErrorType.HARD, cmd)
                    }
                } else if ((cmd and 0x4003) == 0x4003) {
                    packet.event
                } else if (!DeviceData.isUpgrading && packet.vendorId == 1636) {
                    // Packets with neither bit set are ignored during an upgrade or when from
                    // another vendor.
                    Tracking.logException(message = "handleMessageFromService GAIA_PACKET received with no response or notification bits set ${RhapUtils.getGAIACommandToString(cmd)} ${RhapUtils.dumpPacket(packet)}")
                    RhaError.handleError("Ble.Received unrecognised data $cmd", RhaError.ErrorType.HARD, cmd)
                }
            }
        } else {
            Tracking.handleByteCastError(msg, ByteArray::class.java)
        }
    }

    /**
     * Features are restored or requested before the view is told that GATT is ready.
     */
    private fun handleRhapReady() {
        getGAIAFeatures()
        view?.onGattReady()
        Timber.d("handleMessageFromService GAIA_READY")
    }

    /**
     * With no bound service, the view's GATT features are left unchanged.
     */
    private fun handleGattReady() {
        service?.let { service ->
            view?.enableGattFeatures(service.gattSupport)
        }

        Timber.d("handleMessageFromService GATT_READY")
    }

    /**
     * arg1 carries the GATT message code and obj is passed to the view without being inspected.
     */
    private fun handleGattMessage(msg: Message) {
        val message = msg.arg1
        view?.receivedGattMessage(message, msg.obj)
        Timber.d("handleMessageFromService GATT_MESSAGE > $message")
    }

    /**
     * Tells the owning handler to drop the replaced packet; if no handler matches, the event is
     * only logged.
     */
    private fun handleGaiaPacketOverwritten(msg: Message) {
        val packetBytes = msg.obj as? ByteArray
        if (packetBytes != null) {
            val packet: RhapPacket? = Utils.createPacketFromByteArray(packetBytes)
            Timber.d("GAIA_PACKET_OVERWRITTEN ${ByteArrayUtils.byteArrayToHexString(packetBytes)}")
            if (packet != null) {
                val packetHandler = getRhapHandlerInterface(packetBytes)
                packetHandler?.onRemoveRHAPPacket(packetBytes)
                packetHandler ?: Tracking.logException(message = "Message Handling handleMessageFromService GAIA_PACKET_OVERWRITTEN gaiaInterface is null")
            }
        } else {
            Tracking.handleByteCastError(msg, ByteArray::class.java)
        }
    }

    /**
     * A non-ByteArray obj is reported as a cast error and stops here; unparsable bytes are
     * ignored.
     */
    private fun handleErrorPacketNotSent(msg: Message) {
        try {
            val gaiaPacketBytes = msg.obj as? ByteArray ?: run {
                Tracking.handleByteCastError(msg, ByteArray::class.java)
                return
            }
            val packet = Utils.createPacketFromByteArray(gaiaPacketBytes)
            Timber.d("GAIA_ERROR_PACKET_NOT_SENT ${ByteArrayUtils.byteArrayToHexString(gaiaPacketBytes)}")
            if (packet != null) {
                val packetHandler = getRhapHandlerInterface(gaiaPacketBytes)
                packetHandler?.let { packetHandler ->
                    packetHandler.onRHAPPacketFailedToSend(gaiaPacketBytes)
                    // A matched handler is notified first, then error 170 is raised; an unmatched
                    // packet raises a hard error carrying its command instead.
                    RhaError.handleError(170)
                } ?: run {
                    Tracking.logException(message = "Message Handling handleMessageFromService " +
                            "GAIA_ERROR_PACKET_NOT_SENT gaiaInterface is null")
                    RhaError.handleError("Ble.Failed to communicate with device", RhaError.ErrorType.HARD, packet.command)
                }
            }
        } catch (e: Exception) {
            // Any exception during handling is logged and reported as a hard error with code 0.
            Tracking.logException(message = "Message Handling GAIA_ERROR_PACKET_NOT_SENT Exception $msg")
            RhaError.handleError("Ble.Failed to communicate with device", RhaError.ErrorType.HARD, 0)
        }
    }

    /**
     * Only a confirmed EQ control write changes the view, with the sent payload passed to
     * toggleEqButton; a user EQ parameter write is matched but does nothing.
     */
    private fun handleGaiaPacketSentSuccessfully(msg: Message){
        try {
            val gaiaPacketBytes = msg.obj as? ByteArray ?: run {
                Tracking.handleByteCastError(msg, ByteArray::class.java)
                return
            }
            val packet: RhapPacket? = Utils.createPacketFromByteArray(gaiaPacketBytes)

            Timber.d("GAIA_PACKET_SENT_SUCCESSFULLY " + ByteArrayUtils.byteArrayToHexString(gaiaPacketBytes))

            // Unparsable bytes make this throw, which falls to the generic catch and becomes a
            // hard error.
            packet!!
            when (packet.command) {
                Commands.COMMAND_SET_EQ_CONTROL -> view?.toggleEqButton(packet.payload)
                Commands.COMMAND_SET_USER_EQ_PARAMETER -> {
                }
            }
        } catch (exception: TypeCastException) {
            // Ignored
        } catch (exception: IllegalStateException) {
            // Ignored
        } catch (e: Exception) {
            Tracking.logException(message = "GAIA_PACKET_SENT_SUCCESSFULLY Exception")
            RhaError.handleError("App.Failed to interpret packet. ${e.message}", RhaError.ErrorType.HARD, 0)
        }
    }


    private fun handleGaiaBatteryLevelUpdate(msg: Message) {
        try {
            // The bytes are read as a big-endian two's-complement integer: [0x50] gives 80, [0x01,
            // 0x00] gives 256, and [0xFF] gives -1. An empty array throws and ends in the generic
            // catch.
            val level = BigInteger(msg.obj as? ByteArray).toInt()
            DeviceData.primaryBatteryLevel = level
            // The value is stored as the primary battery level and only leftBattery is passed to
            // the view.
            view?.setBatteryLevels(leftBattery = level)
        } catch (exception: TypeCastException) {
            // Ignored
        } catch (exception: IllegalStateException) {
            // Ignored
        } catch (e: Exception) {
            Tracking.logException(message = "GAIA_BATTERY_UPDATE failed Exception", throwable = e)
            RhaError.handleError("App.Failed to interpret battery level packet. ${e.message}", RhaError.ErrorType.HARD, 0)
        }
    }

}
