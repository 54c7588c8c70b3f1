/*
 * Drives the firmware update screen from messages sent by the Bluetooth service, updating shared
 * DeviceData and the view. handleMessageFromService routes each message by its what code:
 * connection changes show or dismiss a lost-connection prompt, GAIA packets update battery and bud
 * master state or go to a packet handler, and upgrade messages report progress, answer
 * confirmation requests and finish or fail the upgrade. startUpgrade must run first, because it
 * resets the flags that later messages read. The upgradeComplete flag is set once the device
 * reports the transfer complete, and it stops later disconnects from prompting. A timeout posted
 * on upgradeCompleteTimer is cancelled when the upgrade finishes or fails.
 */
package com.taltetix.rhaconnect.activities.presenters

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import com.taltetix.rhaconnect.activities.contracts.FirmwareUpdateVersionContract
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.services.RhaGattBleService
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.RhaPacket
import com.taltetix.rhaconnect.utils.SharedPref
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.taltetix.rhaconnect.utils.orFalse
import com.taltetix.rhaconnect.utils.orMinus
import com.taltetix.rhaconnect.utils.orZero
import com.taltetix.rhaconnect.utils.toast
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapUtils
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket
import com.rha_connect.qualcomm.qti.libraries.vmupgrade.UpgradeError
import timber.log.Timber
import java.io.File

class FirmwareUpdateVersionPresenter : ServicePresenter<FirmwareUpdateVersionContract.View>(), FirmwareUpdateVersionContract.Presenter {

    override var startTime = 0L
    /**
     * Makes sure the lost-connection prompt appears at most once per upgrade run; startUpgrade
     * clears it and a reconnect clears it.
     */
    private var hasConnectionLostPromptBeenShown = false
    /**
     * Set only when a disconnect actually showed the prompt, so a reconnect dismisses and resumes
     * the UI only in that case.
     */
    private var isDisconnected = false
    /**
     * Copied from DeviceData when the device reports the transfer complete, and added to five
     * minutes for the confirmation timeout.
     */
    private var secondaryTransferTime = 0L
    /**
     * Once true, a disconnect no longer shows the lost-connection prompt.
     */
    private var upgradeComplete = false
    private var isRWCPEnabled = true

    /**
     * The no-argument Handler binds to the looper of the thread that creates the presenter, so the
     * timeout callback runs on that thread.
     */
    private var upgradeCompleteTimer = Handler()
    
    /**
     * Codes this presenter does not handle go to the base presenter and are also logged as
     * unknown.
     */
    override fun handleMessageFromService(msg: Message) {

        val handleMessageText = "Handle a message from BLE service: "

        when (msg.what) {
            0 -> handleConnectionStateChanged(msg, handleMessageText)
            1 -> handleDeviceBondStateChanged(msg, handleMessageText)
            2 -> Timber.d(handleMessageText + "GATT_SUPPORT" )
            3 -> handleGaiaPacketReceived(msg)
            10 -> handleGaiaPacketSentSuccessfully(msg)
            5 -> Timber.d(handleMessageText + "GATT_READY" )
            4 -> Timber.d(handleMessageText + "GAIA_READY" )
            11 -> handleGaiaBatteryNotifications(msg)
            7 -> handleUpgradeMessage(msg)
            6 -> handleGattMessage(msg, handleMessageText)
            else -> {
                super.handleMessageFromService(msg)
                Timber.d(handleMessageText + "UNKNOWN MESSAGE: " + msg.what)
            }
        }
    }

    /**
     * Connection state arrives as an Int in msg.obj, and a missing or non-Int value takes the
     * UNKNOWN branch.
     */
    private fun handleConnectionStateChanged(msg: Message, handleMessageText: String){
        val state: Int? = msg.obj as? Int
        onConnectionStateChanged(state.orZero())

        val connectionState = when (state) {
            BluetoothProfile.STATE_CONNECTED -> {
                // A reconnect only restores the UI if the disconnect branch below actually showed
                // the prompt.
                if(isDisconnected) {
                    view?.dismissLostConnectionPrompt()
                    hasConnectionLostPromptBeenShown = false
                    isDisconnected = false
                    view?.resumeUpdateUI()
                }
                "CONNECTED"
            }
            BluetoothProfile.STATE_CONNECTING -> "CONNECTING"
            BluetoothProfile.STATE_DISCONNECTING -> "DISCONNECTING"
            BluetoothProfile.STATE_DISCONNECTED -> {
                //if we lose connection before the upgrade is complete, show the lost connection prompt once
                if(!upgradeComplete && !hasConnectionLostPromptBeenShown){
                    isDisconnected = true
                    view?.showLostConnectionPrompt()
                    hasConnectionLostPromptBeenShown = true
                }
                "DISCONNECTED"
            }
            else -> "UNKNOWN"
        }
        Timber.d(handleMessageText + " CONNECTION_STATE_HAS_CHANGED: " + connectionState)
    }

    /**
     * Only logs the bond state; any value other than bonded or bonding is reported as BOND NONE.
     */
    private fun handleDeviceBondStateChanged(msg: Message, handleMessageText: String){
        val bondState: Int? = msg.obj as? Int

        val deviceBondState = when (bondState) {
            BluetoothDevice.BOND_BONDED -> "BONDED"
            BluetoothDevice.BOND_BONDING -> "BONDING"
            else -> "BOND NONE"
        }
        Timber.d(handleMessageText + " DEVICE_BOND_STATE_HAS_CHANGED: " + deviceBondState)
    }

    private fun handleUpgradeMessage(msg: Message){
            onReceiveUpgradeMessage(msg.arg1, msg.obj)
    }

    private fun handleGattMessage(msg: Message, handleMessageText: String){
        val data: Any = msg.obj
        onReceiveGattMessage(msg.arg1, data)
        Timber.d(handleMessageText + "GATT_MESSAGE")
    }

    /**
     * A payload that is not a ByteArray is reported to Tracking and nothing is logged; cast and
     * illegal-state exceptions are swallowed, and any other exception is tracked.
     */
    private fun handleGaiaPacketSentSuccessfully(msg: Message){
        try {
            val data = msg.obj as? ByteArray

            if (data == null) {
                Tracking.handleByteCastError(msg, ByteArray::class.java)
                return
            }
            Timber.d("GAIA_PACKET_SENT_SUCCESSFULLY: " + ByteArrayUtils.byteArrayToHexString(data))
        }catch (e: TypeCastException) {
            //Cast errors are ignored
        }catch (e: IllegalStateException){
            //Ignored
        }
        catch (e: Exception){
            Tracking.logException(message = "GAIA_PACKET_SENT_SUCCESSFULLY Exception")
        }
    }

    /**
     * The returns inside run exit this whole method, because run is inline.
     */
    private fun handleGaiaPacketReceived(msg: Message){
        val data = msg.obj as? ByteArray

        val packet: RhapPacket? = Utils.createPacketFromByteArray(data)

        packet?.run {
            // The order of the when branches matters: a commandId with both the 0x40 and 0x8000
            // bits set is handled as an acknowledgment.
            val isAcknowledgment = commandId and 0x40 == 0x40
            val isNotification = commandId and 0x8000 == 0x8000

            when {
                isAcknowledgment -> {
                    if(vendorId == 1636) {
                        val payload: ByteArray? = payload
                        when (commandId) {
                            Commands.NOTIFICATION_BATTERY -> {
                                if (payload == null || payload.isEmpty()) {
                                    Tracking.logException(message = "'NOTIFICATION_BATTERY' payload size not sufficient")
                                    return
                                }
                                // Byte values are read as signed Ints, so a byte above 0x7F
                                // becomes negative before orMinus is applied; a one-byte payload
                                // hands null to orMinus for the secondary level.
                                DeviceData.primaryBatteryLevel = payload[0].toInt().orMinus()
                                DeviceData.secondaryBatteryLevel = payload.getOrNull(1)?.toInt().orMinus()

                                view?.updateBatteryLevels()
                            }

                            Commands.NOTIFICATION_MASTER_SLAVE_STATUS_CHANGE -> {
                                if (payload == null || payload.size < 2) {
                                    Tracking.logException(message = "'NOTIFICATION_MASTER_SLAVE_STATUS_CHANGE' payload size not sufficient")
                                    RhaError.handleError("App.Invalid payload size", RhaError.ErrorType.HARD, command)
                                    return
                                }
                                // First byte 0 makes the left bud master and 1 the right; any
                                // other value, for example 2, leaves both false and raises the
                                // hard error below. Second byte 1 means the slave bud is
                                // connected.
                                DeviceData.isLeftBudMaster = payload.getOrNull(0)?.toInt().orZero() == 0
                                DeviceData.isRightBudMaster = payload.getOrNull(0)?.toInt().orZero() == 1
                                DeviceData.isSlaveBudConnected = payload.getOrNull(1)?.toInt().orZero() == 1

                                if (!DeviceData.isLeftBudMaster && !DeviceData.isRightBudMaster) {
                                    Tracking.logException(message = "No bud currently has master status")
                                    RhaError.handleError("App.No bud is Master", RhaError.ErrorType.HARD, command)
                                }

                                view?.updateBudBatteryCells()
                            }
                        }
                    }
                }
                isNotification -> {
                    data?.let { bytes ->
                        getRhapHandlerInterface(bytes)?.let {
                            it.onReceiveRHAPPacket(bytes)
                        } ?: run {
                            Tracking.logException(message = "handleMessageFromService GAIA_PACKET gaiaInterface is null for packet ${RhapUtils.getGAIACommandToString(commandId)} ${RhapUtils.dumpPacket(this)}")
                            RhaError.handleError("App.No handler for packet", RhaError.ErrorType.SOFT, command)

                        }
                    } ?: run {
                        Tracking.logException(message = "handleMessageFromService GAIA_PACKET data is null ${RhapUtils.getGAIACommandToString(commandId)} ${RhapUtils.dumpPacket(this)}")
                        RhaError.handleError("App.No data with packet", RhaError.ErrorType.SOFT, command)
                    }
                }
                // Events (e.g. the charger event registered by the screen) go to the screen's MainRhapHandler
                commandId and 0x7FFF == 0x4003 -> data?.let { view?.onReceiveRhapEvent(it) }
            }
        }
    }

    /**
     * A one-byte array sets only the primary level. An array of zero or two to five bytes is
     * logged as an error. An array of six or more bytes sets master charging from its last byte
     * and always marks the slave as charging.
     */
    private fun handleGaiaBatteryNotifications(msg: Message){
        val data = msg.obj as? ByteArray
        if (data != null) {
            if (data.size == 1) {
                DeviceData.primaryBatteryLevel = data.first().toInt()
                view?.updateBatteryLevels()
            } else if(data.size < 6) {
                Tracking.logException(message = "handleGaiaBatteryNotifications() incorrect size of msg.obj")
            }else{
                DeviceData.isMasterOnCharge = data.last().toInt() == 1
                DeviceData.isSlaveOnCharge = true
            }
            return
        }
        Tracking.handleByteCastError(msg, ByteArray::class.java)
    }

    override fun addPacketToGaiaQueue(packet: RhaPacket){
        gaiaQueue.add(packet)
    }

    /**
     * Returns true only when the transport is 0, the service is a RhaGattBleService, and that
     * service accepts the MTU.
     */
    override fun setMTUSize(mtu: Int): Boolean {
        // transport 0 is BLE
        if(service?.transport == 0) {
            (service as? RhaGattBleService)?.let {
                if (it.setMtuSize(mtu)) {
                    return true
                }
            }
        }
        return false
    }

    override fun startUpgrade(file: File?) {
        // Zero marks "not started", so the first step-0 message of this run records a fresh start
        // time.
        startTime = 0
        upgradeComplete = false
        hasConnectionLostPromptBeenShown = false
        service?.startUpgrade(file)
        DeviceData.setIsUpgrading(true)
    }

    private fun onConnectionStateChanged(state: Int) {
        Timber.d(state.toString())
    }

    /**
     * Upgrade codes come in arg1 and their payload in obj; every code except progress (4) is
     * logged at the end.
     */
    private fun onReceiveUpgradeMessage(message: Int, content: Any?) {
        val log: StringBuilder = StringBuilder("Handle a message from BLE service: UPGRADE_MESSAGE, ")

        val stringTransfer = when (message) {
            4 -> {
                view?.updateProgress((content as? Double).orZero())
                "UPGRADE_UPLOAD_PROGRESS"
            }
            1 -> {
                askForConfirmation(content as? Int ?: 0)
                "UPGRADE_REQUEST_CONFIRMATION"
            }
            0 -> {
                // Cancels any pending confirmation timeout so it cannot abort or show an error
                // after the upgrade has finished.
                upgradeCompleteTimer.removeCallbacksAndMessages(null)
                startTime = 0
                "UPGRADE_FINISHED".also {
                    SharedPref.instance().write("firmwareUpdated", true)
                    DeviceData.setIsUpgrading(false)
                    view?.completeUpgrade()
                }
            }
            3 -> {
                upgradeCompleteTimer.removeCallbacksAndMessages(null)
                startTime = 0
                (content as? UpgradeError)?.let { manageError(it) }
                DeviceData.setIsUpgrading(false)
                view?.showUpgradeErrorPrompt()
                "UPGRADE_ERROR"
            }
            2 -> {
                when (content as? Int) {
                    0 -> {
                        // Only the first step-0 message records the time; later ones keep the
                        // earlier value until it is reset to 0.
                        if(startTime == 0L){
                            startTime = SystemClock.elapsedRealtime()
                        }
                    }
                    1 -> {
                        // abort if the transfer is not confirmed within the secondary transfer time plus five minutes
                        upgradeCompleteTimer.postDelayed({
                            Timber.d("TRANSFER CONFIRMATION TIMEOUT")
                            service?.abortUpgrade()
                            startTime = 0
                            DeviceData.setIsUpgrading(false)
                            view?.showUpgradeErrorPrompt()
                        }, (secondaryTransferTime + 300_000L))
                    }
                }
                "UPGRADE_STEP_HAS_CHANGED"
            }
            else -> {
                ""
            }
        }

        if(message != 4) {
            Timber.d(log.append(stringTransfer).toString())
        }
    }

    /**
     * Only code 7 changes state; the other handled codes just log, and unlisted codes are ignored.
     */
    @SuppressLint("SwitchIntDef")
    private fun onReceiveGattMessage(gattMessage: Int, data: Any) {
        when (gattMessage) {
            6 -> Timber.w("RWCP_SUPPORTED ${data as? Boolean}")
            7 -> {
                isRWCPEnabled = (data as? Boolean).orFalse()
                Timber.w("RWCP_ENABLED $isRWCPEnabled")
            }

            9 -> Timber.w("MTU_SUPPORTED ${(data as? Boolean).orFalse()}")
            10 -> Timber.w("MTU_UPDATED ${data as? Int}")
            8 -> Timber.w("TRANSFER_FAILED")
        }
    }

    /**
     * Each handled request is answered with sendConfirmation(code, true); codes outside 1 to 5 get
     * no reply.
     */
    private fun askForConfirmation(confirmation: Int) {
        when (confirmation) {
            2 -> {
                Timber.w("COMMIT")
                service?.sendConfirmation(confirmation, true)
            }

            3 -> {
                Timber.w("IN_PROGRESS")
                service?.sendConfirmation(confirmation, true)
            }

            4 -> {
                Timber.w("WARNING_FILE_IS_DIFFERENT")
                toast("FILE DIFFERENT")
                service?.sendConfirmation(confirmation, true)
            }

            1 -> {
                Timber.w("TRANSFER_COMPLETE")
                // The transfer time is captured here, before the step-1 timeout reads it, and
                // upgradeComplete stops a later disconnect from prompting.
                secondaryTransferTime = DeviceData.secondaryTransferTime
                view?.updateProgress(100.0)
                upgradeComplete = true
                service?.sendConfirmation(confirmation, true)
            }

            5 -> {
                Timber.w("BATTERY_LOW_ON_DEVICE")
                view?.showUpgradeLowBatteryPrompt()
                service?.sendConfirmation(confirmation, true)
            }
        }
    }

    /**
     * Logs the upgrade error and shows a toast for it.
     *
     * @param error the error
     */
    private fun manageError(error: UpgradeError) {
        // Error codes outside 1 to 6 produce neither a log line nor a toast.
        when (error.error) {
            1 -> {
                Timber.w("ERROR_BOARD_NOT_READY")
                toast("ERROR BOARD NOT READY")
            }
            2 -> {
                Timber.w("WRONG_DATA_PARAMETER")
                toast("PARAMET ERROR")
            }
            3 -> {
                Timber.w("RECEIVED_ERROR_FROM_BOARD")
                toast("BOARD ERROR")
            }
            4 -> {
                Timber.w("EXCEPTION")
                toast("EXCEPTION")
            }
            5 -> {
                Timber.w("AN_UPGRADE_IS_ALREADY_PROCESSING")
                toast("UPGRADE IN PROGRESS")
            }
            6 -> {
                Timber.w("NO_FILE")
                toast("NO FILE")
            }
        }
    }

    private companion object
}
