/*
 * Connects equalizer preset requests and replies between app listeners and an
 * EqualizerRhapManager. Requests go out through setPreset and getPreset to the manager, and the
 * manager's outgoing packets are forwarded by sendRHAPPacket to the supplied RhapSendInterface.
 * Incoming bytes reach onReceiveRHAPPacket, go to the manager first, and are then decoded again by
 * handleGaiaPacket to notify listeners. The current preset lives in the shared
 * DeviceData.cachedEqPreset. buildMap has to register this handler for the set and get EQ command
 * ids before replies for those ids can be dispatched here.
 */
package com.taltetix.rhaconnect.rhap.handlers

import android.content.Context
import android.media.AudioManager
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.error.RhaError
import com.taltetix.rhaconnect.rhap.EqualizerRhapManager
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.Commands
import com.taltetix.rhaconnect.utils.Tracking
import com.taltetix.rhaconnect.utils.Utils
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface
import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket
import timber.log.Timber

class EqualizerRhapHandler(context: Context, private val callback: RhapSendInterface) :
    EqualizerRhapManager.RhapManagerListener, RhapHandlerInterface {

    private val TAG = EqualizerRhapHandler::class.java.simpleName

    /**
     * The manager is given this handler twice, once in each of the two interfaces this class
     * implements, so its preset callbacks and its packet sends both come back through this class.
     */
    private val equalizerGaiaManager =
        EqualizerRhapManager(this, DeviceData.transportType, this)
    /**
     * Listeners are notified in the order they were added. A listener added twice is notified
     * twice, and each remove call drops only one occurrence.
     */
    private val equalizerListeners = mutableListOf<RhaEQRhapManagerListener>()

    /**
     * Any handler already mapped to these two command ids is replaced by this one.
     */
    fun buildMap(map: HashMap<Int, RhapHandlerInterface>) {
        map[Commands.COMMAND_SET_EQ_CONTROL] = this
        map[Commands.COMMAND_GET_EQ_CONTROL] = this
    }

    fun addListener(listener: RhaEQRhapManagerListener) {
        equalizerListeners.add(listener)
    }

    fun removeListener(listener: RhaEQRhapManagerListener) {
        equalizerListeners.remove(listener)
    }

    fun setPreset(command: Int, isOverwritable: Boolean) {
        // The preset is cached before anything is sent because the success branch for a set reply
        // reports the cached value, not a value read from the reply. The cache keeps this new
        // value even when the device rejects the request.
        DeviceData.cachedEqPreset = command
        if (DeviceData.isMockDevice) {
            // A mock device gets a local reply with a single status byte of 0, so listeners
            // receive onSetPreset(command) at once and no packet is sent.
            val packet = MockRhapPacket()
            packet.setCommandId(Commands.COMMAND_SET_EQ_CONTROL)
            packet.vendorId = DeviceData.protocolInterface.eqVendorID.toInt()
            packet.payload = byteArrayOf(0x00)
            handleGaiaPacket(packet)
        } else {
            equalizerGaiaManager.setPreset(
                DeviceData.protocolInterface.eqVendorID,
                command,
                isOverwritable,
                this
            )
        }
    }

    fun getPreset() {
        // For a mock device no request is made and no listener is called, so cachedPreset is the
        // only source of the value.
        if (DeviceData.isMockDevice) return
        equalizerGaiaManager.getPreset(DeviceData.protocolInterface.eqVendorID)
    }

    /**
     * Returns whatever setPreset or onGetPreset stored last, which may not be confirmed by the
     * device.
     */
    val cachedPreset: Int
        get() = DeviceData.cachedEqPreset

    override fun onReceiveRHAPPacket(data: ByteArray): Int {
        val packet = Utils.createPacketFromByteArray(data)
        // The manager handles the raw bytes first, and its return value is passed on unchanged to
        // handleGaiaPacket and to the caller.
        val ret = equalizerGaiaManager.onReceiveGAIAPacket(data)
        handleGaiaPacket(packet, ret)
        return ret
    }

    override fun onRemoveRHAPPacket(data: ByteArray): Boolean {
        return equalizerGaiaManager.onRemoveRHAPPacket(data)
    }

    override fun onRHAPPacketFailedToSend(data: ByteArray): Boolean {
        // Every failed send from this handler is reported as onSetLastPreset, including a get
        // request, before the packet is removed.
        for (listener in equalizerListeners) {
            listener.onSetLastPreset()
        }
        return equalizerGaiaManager.onRemoveRHAPPacket(data)
    }

    override fun onRHAPPacketTimeout(data: ByteArray) {
        callback.onRhapPacketTimeout(data)
    }

    override fun sendRHAPPacket(
        packet: ByteArray,
        isOverwritable: Boolean,
        rhapHandlerInterface: RhapHandlerInterface
    ): Boolean {
        return callback.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    override fun onGetPreset(preset: Int) {
        // Only this callback updates the cache from a device value; a successful get reply decoded
        // in handleGaiaPacket does not.
        DeviceData.cachedEqPreset = preset
        for (listener in equalizerListeners) {
            listener.onGetPreset(preset)
        }
    }

    override fun onGetControlActivationState(control: Int, activated: Boolean) {
        for (listener in equalizerListeners) {
            listener.onGetControlActivationState(control, activated)
        }
    }

    override fun onControlNotSupported(control: Int) {
        for (listener in equalizerListeners) {
            listener.onControlNotSupported(control)
        }
    }

    // First payload byte is the status: 0 = success, 1 = not supported / error
    private fun handleGaiaPacket(packet: RhapPacket, ret: Int = 0): Int {
        // Masking keeps the low 12 bits, so for example 0x8123 becomes 0x123. Commands other than
        // set and get fall through, and ret is returned unchanged.
        val command: Int = packet.command and 0xfff
        when (command) {
            Commands.COMMAND_SET_EQ_CONTROL -> when {
                // With one byte, a status of 0 or 1 is acted on; any other status value is ignored
                // silently.
                packet.payload.size == 1 -> {
                    when (packet.payload[0].toInt()) {
                        0 -> {
                            for (listener in equalizerListeners) {
                                listener.onSetPreset(DeviceData.cachedEqPreset)
                            }
                        }
                        1 -> {
                            Tracking.logException(TAG, "COMMAND_NOT SUPPORTED $command")
                            RhaError.handleError(123)
                            for (listener in equalizerListeners) {
                                listener.onSetLastPreset()
                            }
                        }
                    }
                }
                else -> {
                    // Any payload length other than one, including an empty payload, counts as a
                    // failed set, and listeners are told to go back to their last preset.
                    RhaError.handleError(130)
                    Tracking.logException(
                        TAG,
                        "COMMAND_SET_EQ_CONTROL invalid payload length $ret"
                    )
                    for (listener in equalizerListeners) {
                        listener.onSetLastPreset()
                    }
                }
            }
            Commands.COMMAND_GET_EQ_CONTROL -> when {
                // A get reply is expected to carry a second byte holding the preset. A one-byte
                // reply with status 0 only logs a warning and notifies nobody.
                packet.payload.size == 1 -> {
                    when (packet.payload[0].toInt()) {
                        0 -> {
                            Timber.w("COMMAND_GET_EQ_CONTROL should not get here")
                        }
                        1 -> {
                            Tracking.logException(
                                TAG,
                                "COMMAND_NOT SUPPORTED ${String.format("%04x", command)}, ${
                                    ByteArrayUtils.byteArrayToHexString(packet.bytes!!)
                                }"
                            )
                            RhaError.handleError(123)
                            for (listener in equalizerListeners) {
                                listener.onClearEQ()
                            }
                        }
                    }
                }
                packet.payload.size == 2 -> {
                    when (packet.payload[0].toInt()) {
                        0 -> {
                            // Byte.toInt is signed, so a preset byte of 0x80 reaches listeners as
                            // -128.
                            val result = packet.payload[1]
                            for (listener in equalizerListeners) {
                                listener.onSetPreset(result.toInt())
                            }
                        }
                        1 -> {
                            Tracking.logException(
                                TAG,
                                "COMMAND_GET_EQ_CONTROL returned error $ret"
                            )
                            RhaError.handleError(123)
                            for (listener in equalizerListeners) {
                                listener.onClearEQ()
                            }
                        }
                    }
                }
                else -> {
                    // Any other payload length, including zero, makes listeners clear their EQ
                    // state.
                    Tracking.logException(TAG, "COMMAND_NOT SUPPORTED $command")
                    RhaError.handleError(123)
                    for (listener in equalizerListeners) {
                        listener.onClearEQ()
                    }
                }
            }
        }
        return ret
    }

    /**
     * Extends the manager's listener with three callbacks. onClearEQ is used when a get fails,
     * onSetPreset when a preset is confirmed, and onSetLastPreset when a set fails or a send
     * fails.
     */
    interface RhaEQRhapManagerListener :
        EqualizerRhapManager.RhapManagerListener {
        fun onClearEQ()
        fun onSetPreset(preset: Int)
        fun onSetLastPreset()
    }

    interface EqualizerGaiaInterface {
        fun getPreset()
        fun setPreset(command: Int, isOverwritable: Boolean)
        fun getEQCachedPreset(): Int
        fun addListener(listener: RhaEQRhapManagerListener)
        fun removeListener(listener: RhaEQRhapManagerListener)

        val audioManager: AudioManager?
        fun onReceiveGAIAPacket(data: ByteArray): Int
        fun onRemoveRHAPPacket(data: ByteArray): Boolean
    }
}
