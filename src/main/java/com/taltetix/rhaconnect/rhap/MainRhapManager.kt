/*
 * Builds RHAP command packets for the connected audio device, sends them through the listener, and
 * turns the device's acknowledgements and event notifications into listener callbacks. Each getter
 * builds a packet and passes it to the inherited createRequest. The answer comes back through
 * receiveSuccessfulAcknowledgement or receiveUnsuccessfulAcknowledgement, which pick a parser or
 * error path by the packet's command number. Battery and RSSI polling rely on a map in the
 * companion object, which every instance shares, plus a Handler that asks again a fixed delay
 * after each answer. Feature discovery counts checked commands in onCommandChecked until a target
 * count is reached.
 */
package com.taltetix.rhaconnect.rhap

import android.annotation.SuppressLint
import android.os.Handler
import androidx.collection.ArrayMap
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RHAP
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapException
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapUtils
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket
import timber.log.Timber

/**
 * Manages the RHAP commands and notifications exchanged with the connected device.
 * Some events or commands are not supported by the device.
 */
@Suppress("WeakerAccess")
class MainRhapManager(
        private val mListener: MainRhapManagerListener,
        @RHAP.Transport transport: Int,
        private val rhapHandlerInterface: RhapHandlerInterface
) : ARhapManager(transport) {

    private val TAG = "MainGaiaManager"

    /**
     * Integer keys for requestable information. getInformation switches on them, the companion map
     * stores them as keys, and they are passed back through onInformationNotSupported.
     */
    @Retention(AnnotationRetention.SOURCE)
    @SuppressLint("ShiftFlags")
    annotation class Information {

        companion object {
            const val BATTERY = 1
            const val RSSI = 2
            const val API_VERSION = 3
            const val LED = 4
        }
    }

    /**
     * Feature identifiers that onFeatureSupported passes to the listener once a discovery command
     * has been answered.
     */
    @Retention(AnnotationRetention.SOURCE)
    @SuppressLint("ShiftFlags")
    annotation class Features {

        companion object {
            const val LED = 0
            const val EQUALIZER = 1
            const val TWS = 2
            const val REMOTE_CONTROL = 3
            const val UPGRADE = 4
        }
    }

    /**
     * Everything declared here is shared by all instances. That includes the pending-notification
     * map, so polling state set by one manager is seen by every other one.
     */
    companion object {

        /**
         * Equals the number of Features constants, 0 through 4, so it must change whenever a
         * feature constant is added or removed.
         */
        const val FEATURES_NUMBER = 5

        /*
         * Payloads for boolean values
         */
        private val PAYLOAD_BOOLEAN_TRUE = byteArrayOf(0x01.toByte())
        private val PAYLOAD_BOOLEAN_FALSE = byteArrayOf(0x00.toByte())

        /**
         * List of notifications activated by the user (e.g BATTERY, RSSI...). Also, this allows to
         * know the state of the post delayed request.
         */
        private val mPendingCustomNotifications = ArrayMap<Int, Boolean>()

        /**
         * Passed as the vendor to every packet this class builds explicitly: the vendor getters,
         * the no-op and the notification register and cancel packets.
         */
        private const val VENDOR_ID = 1636

        /**
         * Command numbers compared against packet.command in the acknowledgement dispatch, so each
         * must match the number the device echoes back.
         */
        private const val COMMAND_SET_LED_CONTROL = 519
        private const val COMMAND_GET_LED_CONTROL = 647
        private const val COMMAND_GET_API_VERSION = 768
        private const val COMMAND_GET_CURRENT_RSSI = 769
        private const val COMMAND_GET_CURRENT_BATTERY_LEVEL = 770
        private const val COMMAND_NO_OP = 1792
        /**
         * Register and cancel are sent with an event id; incoming event packets carry 16387 and
         * are the only packets manageReceivedPacket accepts.
         */
        private const val COMMAND_REGISTER_NOTIFICATION = 16385
        private const val COMMAND_CANCEL_NOTIFICATION = 16386
        private const val COMMAND_EVENT_NOTIFICATION = 16387

        /**
         * Event id used both to register for charger notifications and to recognise charger events
         * in receiveEventNotification.
         */
        private const val EVENT_CHARGER_CONNECTION = 9

        /**
         * Status values written into acknowledgements sent back for received event notifications.
         */
        private const val STATUS_SUCCESS = 0
        private const val STATUS_INVALID_PARAMETER = 5

        /**
         * Delay in milliseconds before a notified information is requested again.
         */
        private const val RUNNABLE_DELAY = 5000L
    }

    // A. Private attributes
    // ***********************************************************************************

    private var COMMANDS_TO_CHECK = 0
    /**
     * Discovery counter, incremented by onCommandChecked and compared against COMMANDS_TO_CHECK,
     * which is reset to 0 after the discovery callback fires.
     */
    private var mCommandsChecked = 0

    /**
     * Handler used to request the notified information again after a delay.
     */
    private val mHandler = Handler()

    // B. List of the runnable
    // ***********************************************************************************
    /**
     * A runnable to get the battery level.
     */
    private val mRunnableBattery = Runnable {
        // Runs on the Handler's thread after RUNNABLE_DELAY. It acts only if battery polling is
        // still enabled, so a runnable still queued after a cancel does nothing. Setting the flag
        // to true marks a request as in flight, so the next battery answer posts this runnable
        // again.
        synchronized(mPendingCustomNotifications) {
            if (mPendingCustomNotifications.containsKey(Information.BATTERY)) {
                mPendingCustomNotifications[Information.BATTERY] = true
                getInformation(Information.BATTERY)
            }
        }
    }

    /**
     * A runnable to get the RSSI level.
     */
    private val mRunnableRSSI = Runnable {
        // Same cycle as the battery runnable, keyed on RSSI. Removing the RSSI entry is enough to
        // end the loop at the next tick.
        synchronized(mPendingCustomNotifications) {
            if (mPendingCustomNotifications.containsKey(Information.RSSI)) {
                mPendingCustomNotifications[Information.RSSI] = true
                getInformation(Information.RSSI)
            }
        }
    }

    /**
     * Receives every parsed result and also does the actual sending, because sendRHAPPacket below
     * forwards each packet here.
     */
    interface MainRhapManagerListener {

        /**
         * Called when a remote feature has been checked.
         *
         * @param feature The remote feature which is checked. Can be LED, EQUALIZER, REMOTE_CONTROL, TWS or UPGRADE.
         */
        fun onFeatureSupported(feature: Int)

        /**
         * Called when all of the remote features have been received from the device and checked if they're supported
         * or not.
         */
        fun onFeaturesDiscovered()

        /**
         * Called when the current battery level is received.
         *
         * @param level The battery level.
         */
        fun onGetBatteryLevel(level: Int)

        /**
         * Called when the current RSSI level is received.
         *
         * @param level The RSSI level.
         */
        fun onGetRSSILevel(level: Int)

        /**
         * Called when the API version of the device is received.
         *
         * @param versionPart1 The part 1 (left of the dot) of the API version of the device.
         * @param versionPart2 The part 2 (right of the dot) from the left side of the API version of the device.
         * @param versionPart3 The part 3 (second dot) from the left side of the API version of the device.
         */
        fun onGetAPIVersion(versionPart1: Int, versionPart2: Int, versionPart3: Int)

        /**
         * Called when the device did not support the requested information.
         *
         * @param information The information requested.
         */
        fun onInformationNotSupported(information: Int)

        /**
         * Called when a charger event notification is received.
         *
         * @param isConnected `True` if the charger is connected to the device, `false` otherwise.
         */
        fun onChargerConnected(isConnected: Boolean)

        /**
         * Values arrive as single payload bytes converted with Byte.toInt, so a byte of 0x80 or
         * above reaches these callbacks as a negative number.
         */
        fun onBatteryLevels(left: Int, right: Int);

        fun onMasterSlaveStatus(left: Int, right: Int);

        fun onAutoPauseStatus(status: Int);

        fun onAutoPlayStatus(status: Int);

        fun onAutoTimerStatus(status: Int);

        fun onSmartAssistantStatus(status: Int);

        fun onCinemaStatus(status: Int);

        fun onGamingStatus(status: Int);

        /**
         * Built by decoding every payload byte after the first as UTF-8.
         */
        fun onFirmwareVersion(version: String)

        fun onSerialNumber(number: String)

        fun onVoicePromptLanguage(languageIndex: Int)

        /**
         * Called when there's a packet to send using the RHAP protocol.
         *
         * @param packet  The packet as a byte array to send to the connected device.
         * @param isOverwritable `True` if the packet is overwritable, `false` otherwise.
         * @return `True` if the RHAP could send the packet, `false` otherwise.
         */
        fun sendRHAPPacket(
                packet: ByteArray,
                isOverwritable: Boolean,
                rhapHandlerInterface: RhapHandlerInterface): Boolean

        /**
         * Receives true only when the second payload byte equals 1; any other value gives false.
         */
        fun onGetLedControl(activate: Boolean)
    }

    // C. Camel case getters/setters
    // ***********************************************************************************

    /**
     * Does nothing at the moment.
     */
    fun getSupportedFeatures() {
    }

    /**
     * Gets the information requested if it's supported by the device.
     *
     * @param information The type of the information requested (BATTERY, RSSI, LED and API_VERSION).
     */
    fun getInformation(information: Int) {
        // Filter by type of information
        when (information) {
            // Each branch sends a packet with no payload. A value outside the four Information
            // constants matches no branch and sends nothing.
            Information.BATTERY -> createRequest(createPacket(COMMAND_GET_CURRENT_BATTERY_LEVEL), false)
            Information.RSSI -> createRequest(createPacket(COMMAND_GET_CURRENT_RSSI), false)
            Information.API_VERSION -> createRequest(createPacket(COMMAND_GET_API_VERSION), false)
            Information.LED -> createRequest(createPacket(COMMAND_GET_LED_CONTROL), false)
        }
    }

    /**
     * Gets the battery values of both the left and the right devices.
     */
    fun getBatteryLevels() {
        // The answer comes back with the same command number and is parsed by
        // receivePacketGetBatteryLevels into left and right values.
        Timber.d("getBatteryLevels")
        // Get battery levels of both devices.
        val packet = Utils.createPacket(VENDOR_ID,
                Commands.COMMAND_READ_BATTERY_LEVELS, false)
        createRequest(packet, false)
    }

    fun getMasterSlaveStatus() {
        Timber.d("getMasterSlaveStatus")
        // The vendor getters below all follow this pattern, and receiveSuccessfulAcknowledgement
        // routes each answer by the same Commands constant.
        val packet = Utils.createPacket(VENDOR_ID, Commands.COMMAND_READ_MASTER_SLAVE_STATUS, false)
        createRequest(packet, false)
    }

    fun getAutoTimerStatus() {
        Timber.d("getAutoTimerStatus")
        val packet = Utils.createPacket(VENDOR_ID, Commands.COMMAND_GET_AUTO_TIMER, false)
        createRequest(packet, false)
    }

    /**
     * The answer to this request is delivered through onAutoPauseStatus, not through a
     * wear-detection callback.
     */
    fun getWearDetectionStatus() {
        Timber.d("getWearDetectionStatus")
        val packet = Utils.createPacket(VENDOR_ID, Commands.COMMAND_GET_WEAR_DETECTION, false)
        createRequest(packet, false)
    }

    fun getSmartAssistant() {
        Timber.d("getSmartAssistant")
        val packet = Utils.createPacket(VENDOR_ID, Commands.COMMAND_GET_ASSISTANT, false)
        createRequest(packet, false)
    }

    fun getCinemaStatus() {
        Timber.d("getCinemaStatus")
        val packet = Utils.createPacket(VENDOR_ID, Commands.COMMAND_GET_CINEMA, false)
        createRequest(packet, false)
    }

    fun getGamingStatus() {
        Timber.d("getGamingStatus")
        val packet = Utils.createPacket(VENDOR_ID, Commands.COMMAND_GET_GAMING, false)
        createRequest(packet, false)
    }

    fun getFirmwareVersion() {
        Timber.d("getFirmwareVersion")
        val packet = Utils.createPacket(VENDOR_ID, Commands.COMMAND_GET_FIRMWARE_VERSION, false)
        createRequest(packet, false)
    }

    fun getSerialNumber() {
        Timber.d("getSerialNumber")
        val packet = Utils.createPacket(VENDOR_ID, Commands.COMMAND_GET_SERIAL_NUMBER, false)
        createRequest(packet, false)
    }

    fun getVoicePromptLanguage() {
        Timber.d("getVoicePromptLanguage")
        val packet = Utils.createPacket(VENDOR_ID, Commands.COMMAND_GET_VOICE_PROMPT_LANGUAGE, false)
        createRequest(packet, false)
    }

    fun noOp() {
        Timber.d("CreateReuqest noop")
        // Built through DeviceData instead of Utils; the acknowledgement is only logged by
        // receiveNoOp.
        createRequest(DeviceData.createRhapPacket(VENDOR_ID, COMMAND_NO_OP), false)
    }

    fun setLedState(activate: Boolean) {
        // The payload is the single byte 0x01 to switch the LED on or 0x00 to switch it off. No
        // handler exists for the answer to the set command.
        val packet = createPacket(COMMAND_SET_LED_CONTROL, if (activate) PAYLOAD_BOOLEAN_TRUE else PAYLOAD_BOOLEAN_FALSE)
        createRequest(packet, false)
    }

    /**
     * Activates or deactivates notifications for a specific information.
     *
     * At the moment only battery and RSSI values can be notified and cancelled. While a notification
     * is active, the value is requested again [RUNNABLE_DELAY] milliseconds after each answer.
     *
     * @param information The type of information to notify or not (see Information).
     * @param notify `True` to activate notifications for the information, `false` to deactivate notifications.
     */
    @SuppressLint("SwitchIntDef")
    fun getNotifications(information: Int, notify: Boolean) {
        // Only BATTERY and RSSI can be polled; LED or API_VERSION falls through and nothing
        // happens.
        when (information) {
            Information.BATTERY -> getBatteryNotifications(notify)
            Information.RSSI -> getRSSINotifications(notify)
        }
    }

    /**
     * Registers or cancels the notifications for the charger events.
     *
     * @param notify `True` to activate notifications for the charger events, `false`
     * to deactivate them.
     */
    fun getChargerNotifications(notify: Boolean) {
        // Takes the same lock as the battery and RSSI notification paths before registering or
        // cancelling the charger event.
        synchronized(mPendingCustomNotifications) {
            if (notify) {
                registerGAIANotification(EVENT_CHARGER_CONNECTION)
            } else {
                cancelGAIANotification(EVENT_CHARGER_CONNECTION)
            }
        }
    }

    // D. Override methods
    // ***********************************************************************************

    override fun getRhapHandlerInterface(): RhapHandlerInterface {
        return rhapHandlerInterface
    }

    /**
     * Called when a packet could not be sent. Nothing is done here.
     *
     * @param packet The packet that could not be sent.
     */
    override fun onSendingFailed(packet: RhapPacket) {
    }

    /**
     * Called when the remote device has sent a successful acknowledgement for a command which has been previously sent.
     * In this function, the user can verify the content of the packet and decide what to do.
     *
     * @param packet The packet that was successful.
     */
    override fun receiveSuccessfulAcknowledgement(packet: RhapPacket) {
        // Runs first for every successful answer, so the discovery commands are counted and
        // reported before the command-specific dispatch below.
        onFeatureSupported(packet.command)

        when (packet.command) {
            COMMAND_GET_LED_CONTROL -> receiveGetLedControlACK(packet)

            // A successful 1600 triggers 1602, and a successful 1602 triggers 1601, so one request
            // for 1600 produces three counted discovery answers in sequence.
            1600 -> createRequest(createPacket(1602), false)

            1602 -> createRequest(createPacket(1601), false)

            COMMAND_GET_CURRENT_BATTERY_LEVEL -> receivePacketGetCurrentBatteryLevelACK(packet)

            COMMAND_GET_CURRENT_RSSI -> receivePacketGetCurrentRSSIACK(packet)

            COMMAND_GET_API_VERSION -> receivePacketGetAPIVersionACK(packet)

            // Vendor commands: each parser reads from payload index 1 onward and calls one
            // listener method.
            Commands.COMMAND_READ_BATTERY_LEVELS -> receivePacketGetBatteryLevels(packet)
            Commands.COMMAND_READ_MASTER_SLAVE_STATUS -> receivePacketGetMasterSlaveStatus(packet)
            Commands.COMMAND_GET_WEAR_DETECTION -> receivePacketGetWearDetectionStatus(packet)
            Commands.COMMAND_GET_AUTO_TIMER -> receivePacketGetAutoTimerStatus(packet)
            Commands.COMMAND_GET_ASSISTANT -> receivePacketGetSmartAssistantStatus(packet)
            Commands.COMMAND_GET_CINEMA -> receivePacketGetCinemaStatus(packet)
            Commands.COMMAND_GET_GAMING -> receivePacketGetGamingStatus(packet)
            Commands.COMMAND_GET_FIRMWARE_VERSION -> receivePacketGetFirmwareVersion(packet)
            Commands.COMMAND_GET_SERIAL_NUMBER -> receivePacketGetSerialNumber(packet)
            Commands.COMMAND_GET_VOICE_PROMPT_LANGUAGE -> receivePacketGetAudioLanguage(packet)
            COMMAND_NO_OP -> receiveNoOp(packet)
        }
    }

    /**
     * Called when the remote device has sent an unsuccessful acknowledgement for a command which has been previously sent.
     *
     * @param packet The packet that was not successful.
     */
    override fun receiveUnsuccessfulAcknowledgement(packet: RhapPacket) {
        val command = packet.command
        // Any status other than 1 counts and reports the discovery feature through
        // onFeatureSupported, reports the information as not supported, and still moves the 1600,
        // 1602, 1601 sequence on, so later commands are sent even after a failure.
        if (packet.status != 1) {
            onFeatureSupported(command)
            onInformationNotSupported(command)

            // Same sequence as the success path, so 1601 is still requested after 1600 or 1602
            // fails with a status other than 1.
            if (command == 1600) {
                createRequest(createPacket(1602), false)
            } else if (command == 1602) {
                createRequest(createPacket(1601), false)
            }
        } else if (command == COMMAND_GET_LED_CONTROL || command == 662 || command == 661 || command == 672
                || command == Commands.COMMAND_GET_EQ_CONTROL || command == 676 || command == 677
                || command == 543 || command == 1600 || command == 1602 || command == 1601) {
            // With status 1, a discovery command is only counted toward COMMANDS_TO_CHECK; no
            // feature is reported and the sequence does not continue.
            onCommandChecked()
        } else {
            // Any other command with status 1 is reported as unsupported, which also stops battery
            // or RSSI polling when it matches one of those commands.
            onInformationNotSupported(command)
        }
    }

    /**
     * Called when the acknowledgement packet has not been received after a certain delay to the
     * packet which was sent. The feature discovery commands are counted as checked.
     *
     * @param packet The packet that was sent for which the acknowledgement packet has not been received.
     */
    override fun hasNotReceivedAcknowledgementPacket(packet: RhapPacket) {
        val command = packet.command
        // A timeout only counts a discovery command as checked. It does not send the next command
        // of the 1600, 1602, 1601 sequence.
        if (command == COMMAND_GET_LED_CONTROL || command == 662 || command == 661 || command == 672
                || command == Commands.COMMAND_GET_EQ_CONTROL || command == 676 || command == 677
                || command == 543 || command == 1600 || command == 1602 || command == 1601) {
            onCommandChecked()
        }
    }

    /**
     * Called when a packet is received from the remote device.
     *
     * @param packet The packet received from the device.
     * @return `True` if the current class has handled the packet, `false` otherwise.
     */
    override fun manageReceivedPacket(packet: RhapPacket): Boolean {
        // Only event notifications are handled here; returning false for every other command tells
        // the caller the packet was not consumed.
        return if (packet.command == COMMAND_EVENT_NOTIFICATION) {
            receiveEventNotification(packet)
        } else false
    }

    /**
     * Called to send the generated packet.
     *
     * @param packet      The packet generated to send.
     * @param isOverwritable `True` if the packet can be overwritten, `false` otherwise.
     * @return `True` if the packet is sent, `false` otherwise.
     */
    override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean,
            rhapHandlerInterface: RhapHandlerInterface): Boolean {
        // Every outgoing packet leaves through the listener, which decides whether sending
        // succeeded.
        return mListener.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    // E. Request our device with events
    // ***********************************************************************************

    /**
     * Registers the event in argument.
     *
     * @param event The event type to be handled.
     */
    private fun registerGAIANotification(@RHAP.NotificationEvents event: Int) {
        // Builds a register packet for the event and queues it. If building fails, it logs and
        // raises a HARD error instead of letting the RhapException escape.
        try {
            // Creates the packet to register the event in argument and send it to the connected device.
            val packet = RhapPacket.buildGaiaNotificationPacket(VENDOR_ID,
                    COMMAND_REGISTER_NOTIFICATION, event, null, transportType)
            createRequest(packet, false)
        } catch (e: RhapException) {
            Tracking.logException(TAG, e.message!!, e)
            RhaError.handleError("Ble.Notification registration failed", RhaError.ErrorType.HARD, 0, null)
        }

    }

    /**
     * Cancels the registration of the event in argument.
     *
     * @param event The event type to be ignored.
     */
    private fun cancelGAIANotification(@RHAP.NotificationEvents event: Int) {
        // Mirrors registerGAIANotification with the cancel command and its own error text.
        try {
            // Creates the packet to cancel the registration of the event in argument and send it to
            // the connected device.
            val packet = RhapPacket.buildGaiaNotificationPacket(VENDOR_ID,
                    COMMAND_CANCEL_NOTIFICATION, event, null, transportType)
            createRequest(packet, false)
        } catch (e: RhapException) {
            Tracking.logException(TAG, e.message!!, e)
            RhaError.handleError("Ble.Unable to cancel notifications", RhaError.ErrorType.HARD, 0, null)
        }

    }

    /**
     * To manage any event notification when sent by the remote device.
     *
     * @param packet The packet with all the information to handle the event notification. There are
     * a vendor ID, a command (COMMAND_EVENT_NOTIFICATION = 0x4003), an event ID, a payload...
     * @return `true` if this packet has been handled, `false` otherwise.
     */
    @SuppressLint("SwitchIntDef")
    private fun receiveEventNotification(packet: RhapPacket): Boolean {

        // A payload of at least one byte is required. An empty payload is answered with
        // STATUS_INVALID_PARAMETER and still counts as handled.
        val length = packet.payload.size
        var handled = true
        if (length >= 1) {
            // Only the charger event is consumed. Any other event falls through to handled =
            // false, and no acknowledgement is sent for it.
            when (packet.event) {
                EVENT_CHARGER_CONNECTION -> return receiveEventChargerConnection(packet)
            }
            handled = false
        } else {
            createAcknowledgmentRequest(packet, STATUS_INVALID_PARAMETER, null)
        }
        return handled
    }

    /**
     * To handle the charger event notification received.
     *
     *
     * A return status code is sent if the event can't be handled :
     *
     *  * invalid parameter if the payload of the received packet is shorter than 2 bytes.
     *
     *
     * @param packet The packet with all the needed information such as the return status.
     * @return `true` as this packet is always handled.
     */
    private fun receiveEventChargerConnection(packet: RhapPacket): Boolean {
        // Needs two payload bytes: the second byte carries the state. A shorter payload gets an
        // invalid-parameter acknowledgement and no callback.
        val length = packet.payload.size

        if (length >= 2) {
            createAcknowledgmentRequest(packet, STATUS_SUCCESS, null)
            // A second byte of 0x01 reports connected; 0x00 or any other value, for example 0x02,
            // reports disconnected.
            val connected = packet.payload[1] == 0x1.toByte()
            mListener.onChargerConnected(connected)
        } else {
            createAcknowledgmentRequest(packet, STATUS_INVALID_PARAMETER, null)
        }

        return true
    }

    // F. Manage the acknowledgement packets
    // ***********************************************************************************

    /**
     * Manage the acknowledgement of the command to get the LED control state.
     *
     * @param packet The packet with the payload containing the LED state.
     */
    private fun receiveGetLedControlACK(packet: RhapPacket) {
        // A payload shorter than two bytes is dropped silently, with no callback and no log entry.
        val data = packet.payload
        if (data.size >= 2) {
            val result = data[1] == 1.toByte()
            mListener.onGetLedControl(result)
        }
    }

    private fun receivePacketGetCurrentBatteryLevelACK(packet: RhapPacket) {
        val data = packet.payload
        // At least three bytes are required so that bytes 1 and 2 are available to the integer
        // extraction.
        if (data.size >= 3) {
            val result = RhapUtils.extractIntFromByteArray(data, 1, 2, false)
            mListener.onGetBatteryLevel(result)
            synchronized(mPendingCustomNotifications) {
                if (mPendingCustomNotifications.containsKey(Information.BATTERY)) {
                    // The flag is true only while a request started by polling is in flight.
                    // Resetting it before posting makes sure one answer schedules exactly one
                    // follow-up request five seconds later.
                    if (mPendingCustomNotifications[Information.BATTERY]!!) {
                        mPendingCustomNotifications[Information.BATTERY] = false
                        mHandler.postDelayed(mRunnableBattery, RUNNABLE_DELAY)
                    }
                }
            }
        }
    }

    private fun receivePacketGetCurrentRSSIACK(packet: RhapPacket) {
        val data = packet.payload
        if (data.size >= 2) {
            // The byte is signed, so a raw 0xC4 gives toInt() = -60. Shorter payloads are dropped
            // and stop polling until notifications are enabled again.
            val result = data[1]
            mListener.onGetRSSILevel(result.toInt())
            synchronized(mPendingCustomNotifications) {
                if (mPendingCustomNotifications.containsKey(Information.RSSI)) {
                    if (mPendingCustomNotifications[Information.RSSI]!!) {
                        mPendingCustomNotifications[Information.RSSI] = false
                        mHandler.postDelayed(mRunnableRSSI, RUNNABLE_DELAY)
                    }
                }
            }
        }
    }

    private fun receivePacketGetAPIVersionACK(packet: RhapPacket) {
        val data = packet.payload
        // Bytes 1 to 3 become the three version parts; bytes 1, 2 and 0 give 1, 2, 0. Payloads
        // shorter than four bytes are dropped without a callback.
        if (data.size >= 4) {
            val versionPart1 = data[1].toInt()
            val versionPart2 = data[2].toInt()
            val versionPart3 = data[3].toInt()
            mListener.onGetAPIVersion(versionPart1, versionPart2, versionPart3)
        }
    }

    private fun receivePacketGetBatteryLevels(packet: RhapPacket) {
        val payload = packet.payload
        // At least three bytes are needed. Byte 1 becomes the left value and byte 2 the right
        // value, for example 0x64 and 0x50 give 100 and 80.
        if (payload.size > 2) {
            mListener.onBatteryLevels(payload[1].toInt(), payload[2].toInt())
        } else {
            Timber.d("receivePacketGetBatteryLevels incorrect payload size " + RhapUtils.dumpPacket(packet))
        }
    }

    private fun receivePacketGetFirmwareVersion(packet: RhapPacket) {
        val payload = packet.payload
        if (payload.size > 1) {
            // All bytes after index 0 are decoded as UTF-8, so a six-byte payload of ASCII
            // characters gives a five-character string.
            mListener.onFirmwareVersion(payload.copyOfRange(1, payload.size).toString(Charsets.UTF_8))
        } else {
            Timber.d("receivePacketGetFirmwareVersion incorrect payload size " + RhapUtils.dumpPacket(packet))
        }
    }

    private fun receivePacketGetSerialNumber(packet: RhapPacket) {
        val payload = packet.payload
        if (payload.size > 1) {
            mListener.onSerialNumber(payload.copyOfRange(1, payload.size).toString(Charsets.UTF_8))
        } else {
            Timber.d("receivePacketGetSerialNumber incorrect payload size " + RhapUtils.dumpPacket(packet))
        }
    }

    private fun receivePacketGetAudioLanguage(packet: RhapPacket) {
        val payload = packet.payload
        if (payload.size > 1) {
            // Byte 1 is passed on as the language index; the log text below reuses the
            // serial-number label.
            mListener.onVoicePromptLanguage(payload[1].toInt())
        } else {
            Timber.d("receivePacketGetSerialNumber incorrect payload size " + RhapUtils.dumpPacket(packet))
        }
    }

    private fun receivePacketGetMasterSlaveStatus(packet: RhapPacket) {
        val payload = packet.payload
        // Same layout as battery levels: byte 1 is the left value and byte 2 the right value, each
        // converted as a signed byte.
        if (payload.size > 2) {
            mListener.onMasterSlaveStatus(payload[1].toInt(), payload[2].toInt())
        } else {
            Timber.d("receivePacketGetMasterSlaveStatus incorrect payload size " + RhapUtils.dumpPacket(packet))
        }
    }

    private fun receivePacketGetWearDetectionStatus(packet: RhapPacket) {
        val payload = packet.payload
        // Wear-detection answers reach the listener through onAutoPauseStatus.
        if (payload.size > 1) {
            mListener.onAutoPauseStatus(payload[1].toInt())
        } else {
            Timber.d("receivePacketGetWearDetectionStatus incorrect payload size " + RhapUtils.dumpPacket(packet))
        }
    }

    private fun receivePacketGetAutoTimerStatus(packet: RhapPacket) {
        val payload = packet.payload
        if (payload.size > 1) {
            mListener.onAutoTimerStatus(payload[1].toInt())
        } else {
            Timber.d("receivePacketGetAutoTimerStatus incorrect payload size " + RhapUtils.dumpPacket(packet))
        }
    }

    private fun receivePacketGetSmartAssistantStatus(packet: RhapPacket) {
        val payload = packet.payload
        if (payload.size > 1) {
            mListener.onSmartAssistantStatus(payload[1].toInt())
        } else {
            Timber.d("receivePacketGetAutoTimerStatus incorrect payload size " + RhapUtils.dumpPacket(packet))
        }
    }

    private fun receivePacketGetCinemaStatus(packet: RhapPacket) {
        val payload = packet.payload
        if (payload.size > 1) {
            mListener.onCinemaStatus(payload[1].toInt())
        } else {
            Timber.d("receivePacketGetAutoTimerStatus incorrect payload size " + RhapUtils.dumpPacket(packet))
        }
    }

    private fun receivePacketGetGamingStatus(packet: RhapPacket) {
        val payload = packet.payload
        if (payload.size > 1) {
            mListener.onGamingStatus(payload[1].toInt())
        } else {
            Timber.d("receivePacketGetAutoTimerStatus incorrect payload size " + RhapUtils.dumpPacket(packet))
        }
    }

    /**
     * The no-op answer carries nothing this class uses; it is only logged.
     */
    private fun receiveNoOp(packet: RhapPacket) {
        Timber.d("Reeceived noop command")
    }

    // G. Manage the error or valid packet
    // ***********************************************************************************

    /**
     * Resolve the features supported by this device.
     *
     * @param command The command whose feature is supported at this point
     */
    private fun onFeatureSupported(command: Int) {
        // Maps discovery commands to features, counting each one as checked first. Any other
        // command, such as a battery request, matches nothing and changes neither counter nor
        // listener. For example, an answer for 676 counts once and reports TWS.
        when (command) {
            Commands.COMMAND_GET_EQ_CONTROL -> {
                onCommandChecked()
                mListener.onFeatureSupported(Features.EQUALIZER)
            }

            543 -> {
                onCommandChecked()
                mListener.onFeatureSupported(Features.REMOTE_CONTROL)
            }

            COMMAND_GET_LED_CONTROL -> {
                onCommandChecked()
                mListener.onFeatureSupported(Features.LED)
            }

            // Four different command numbers all report EQUALIZER, so the listener may receive the
            // same feature several times during one discovery.
            666, 672, 661, 662 -> {
                onCommandChecked()
                mListener.onFeatureSupported(Features.EQUALIZER)
            }

            676, 677 -> {
                onCommandChecked()
                mListener.onFeatureSupported(Features.TWS)
            }

            // These are counted without a feature callback. UPGRADE is reported only when 1601,
            // the last command of the sequence, is answered.
            1600, 1602 -> onCommandChecked()

            1601 -> {
                onCommandChecked()
                mListener.onFeatureSupported(Features.UPGRADE)
            }
        }
    }

    /**
     * Manages the information which is not supported by the device.
     *
     * @param command The command sent for the GET information which is not supported.
     * **Note:** If a specific information is not supported like this, this information is
     * removed from the notification list in order to avoid continuous "NOT_SUPPORTED" responses
     * when this information is notified if it was previously requested.
     */
    private fun onInformationNotSupported(command: Int) {
        // Removing the RSSI or battery key ends polling, because both the runnables and the answer
        // handlers check containsKey before sending again.
        when (command) {
            COMMAND_GET_API_VERSION -> mListener.onInformationNotSupported(Information.API_VERSION)

            COMMAND_GET_CURRENT_RSSI -> {
                mListener.onInformationNotSupported(Information.RSSI)
                synchronized(mPendingCustomNotifications) {
                    if (mPendingCustomNotifications.containsKey(Information.RSSI)) {
                        mPendingCustomNotifications.remove(Information.RSSI)
                    }
                }
            }

            COMMAND_GET_CURRENT_BATTERY_LEVEL -> {
                mListener.onInformationNotSupported(Information.BATTERY)
                synchronized(mPendingCustomNotifications) {
                    if (mPendingCustomNotifications.containsKey(Information.BATTERY)) {
                        mPendingCustomNotifications.remove(Information.BATTERY)
                    }
                }
            }

            COMMAND_GET_LED_CONTROL -> mListener.onInformationNotSupported(Information.LED)
        }
    }

    /**
     * Start or stop receiving battery notifications from the remote device. While active, the
     * battery level is requested again [RUNNABLE_DELAY] milliseconds after each answer.
     *
     * @param notify `True` to activate notifications for the battery level, `false` to
     * stop them.
     */
    private fun getBatteryNotifications(notify: Boolean) {
        // Enabling also registers the charger event, and disabling cancels it. The value true
        // marks the first request as in flight, so its answer starts the five-second cycle.
        synchronized(mPendingCustomNotifications) {
            if (notify) {
                registerGAIANotification(EVENT_CHARGER_CONNECTION)
                mPendingCustomNotifications[Information.BATTERY] = true
                getInformation(Information.BATTERY)
            } else {
                // The key is removed before the callbacks, so a runnable that has already started
                // finds no key and stops. Removing the callbacks drops any tick still queued.
                mPendingCustomNotifications.remove(Information.BATTERY)
                mHandler.removeCallbacks(mRunnableBattery)
                cancelGAIANotification(EVENT_CHARGER_CONNECTION)
            }
        }
    }

    /**
     * Start or stop receiving RSSI notifications from the remote device.
     *
     * @param notify `True` to activate notifications for the RSSI level, `false` to stop them.
     */
    private fun getRSSINotifications(notify: Boolean) {
        // Works like battery polling without any event registration. Polling runs only on the
        // answer cycle started by getInformation.
        synchronized(mPendingCustomNotifications) {
            if (notify) {
                mPendingCustomNotifications[Information.RSSI] = true
                getInformation(Information.RSSI)
            } else {
                mPendingCustomNotifications.remove(Information.RSSI)
                mHandler.removeCallbacks(mRunnableRSSI)
            }
        }
    }

    /**
     * Function to update the number of commands checked once the server has received his response
     */
    private fun onCommandChecked() {
        // Fires onFeaturesDiscovered only when the running count equals COMMANDS_TO_CHECK.
        // Afterwards the target is set back to 0 while mCommandsChecked keeps its value.
        mCommandsChecked++
        if (mCommandsChecked == COMMANDS_TO_CHECK) {
            mListener.onFeaturesDiscovered()
            COMMANDS_TO_CHECK = 0
        }
    }
}
