// Stand-in for real headphones, for Robolectric (used by the tests and the start command, never by the app):
// a Bell ("BG"), Kelvin ("BH") or Maxwell ("BM") that is A2DP-connected as a classic device, advertises over BLE
// (manufacturer data: company 0x0664, the native-lib hash of classic MAC + product id + "RHA", the product id),
// accepts a GATT connection (GattLink) and an RFCOMM socket (RfcommLink) through Robolectric's Bluetooth shadows,
// and answers each RHAP/GAIA command of its protocol with its state.
package standin

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.taltetix.rhaconnect.devices.RhaDeviceType
import com.taltetix.rhaconnect.jni.JniInterface
import com.taltetix.rhaconnect.protocols.GaiaV2Vendor
import com.taltetix.rhaconnect.protocols.GaiaV3Vendor
import com.taltetix.rhaconnect.protocols.ProtocolInterface
import com.taltetix.rhaconnect.protocols.RhapVendor
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothA2dp
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowLooper

/**
 * One pair of stand-in headphones. Install them before the screen under test starts:
 * `StandInHeadphones.install()` (all three models) or `StandInHeadphones.add(Model.KELVIN)`.
 * The state below is what the headphones answer with; tests read and change it directly.
 */
class StandInHeadphones private constructor(
    val model: Model,
    val name: String,
    /** The classic (A2DP, RFCOMM) address; the advertised hash is made from it. */
    val classicAddress: String,
    /** The BLE address it advertises and takes GATT connections on. */
    val bleAddress: String,
    advertisedHash: Int?
) {

    enum class Model(val prodId: String, val trueName: String, val firmwareVersion: String) {
        // firmware older than the sample manifests offer, so that the update jobs have something to do
        BELL("BG", "Bell", "02.00.00.00"), KELVIN("BH", "Kelvin", "01.03.00.00"), MAXWELL("BM", "Maxwell", "01.00.00.00");

        /** The protocol this model speaks (the same command table the app picks for it). */
        fun protocol(): ProtocolInterface = when (this) {
            BELL -> GaiaV3Vendor()
            KELVIN -> GaiaV2Vendor()
            MAXWELL -> RhapVendor()
        }
    }

    val protocol: ProtocolInterface = model.protocol()

    // ---- state (what the headphones answer with) ----
    /** Battery in percent; the GATT Battery Level (0x2A19) is the left one. */
    var batteryLeft = 80
        set(value) { field = value; gatt.refreshValues() }
    var batteryRight = 75
    /** Master/slave status per bud: 1 master, 0 slave present, 2 absent. */
    var leftBud = 1
    var rightBud = 0
    /** Wear detection bits: bit0 auto-pause, bit1 auto-play. */
    var wearDetection = 3
    /** Auto-timer setting (1, 2, 4). Setting 128 powers the headphones off: they answer, then disconnect. */
    var autoTimer = 2
    /** Assistant: 0 off, 1 Google, 2 Alexa, 3 Baidu. */
    var assistant = 1
    var firmwareVersion = model.firmwareVersion
        set(value) { field = value; gatt.refreshValues() }
    var serialNumber = "SN" + classicAddress.replace(":", "")
        set(value) { field = value; gatt.refreshValues() }
    /** Voice prompt language index (0 English ... 8 Spanish). */
    var language = 0
    var cinema = 0
    var gaming = 0
    /** ANC mode bit field: 8 ANC, 4 speech, 2 ambient, 1 hear-through (QA), 0 off. */
    var ancMode = 8
    var ancLevel = 1
    var ambientLevel = 2
    var speechLevel = 1
    /** EQ preset: 0 neutral, 1 bright, 2 energy, 3 vocal, 4 warm, 0xFF default. */
    var eqPreset = 2
    /** The 8 gesture bytes (left/right swipe, 1-tap, 2-tap, 3-tap). */
    val gestures = byteArrayOf(4, 3, 2, 2, 0, 0, -1, -1)
    /** User EQ values by (bank shl 8) or (band shl 4 or parameter) (Kelvin). */
    val userEq = mutableMapOf<Int, Int>()
    var shareMaster = 0
    var shareSlave = 0
    /** Find-me tone being played (RHAP command), and the GATT Immediate Alert level last written. */
    var findMeTone = 0
    var alertLevel = 0
    var paused = true
    /** Events registered with 0x4001 (and not cancelled with 0x4002). */
    val registeredEvents = mutableSetOf<Int>()

    /** True: the headphones keep their links up but answer nothing (no RHAP reply, no GATT read). */
    var silent = false
        set(value) { field = value; gatt.refreshValues() }

    /** True: out of reach; a GATT connection to them fails, as one that times out over the air. */
    var unreachable = false

    /** Every packet the app sent them, as vendor(2) command(2) payload (transport header removed). */
    val received = mutableListOf<ByteArray>()

    /** Commands (response bit included) of the packets received, in order. */
    val receivedCommands: List<Int> get() = received.map { u16(it, 2) }

    /** The receiving side of firmware / voice-prompt upgrades (commands 0x0680-0x0684). */
    val upgrade = UpgradeReceiver(RhaDeviceType.values().first { it.prodId == model.prodId }.prodName,
        onFirmware = { firmwareVersion = it }, onLanguage = { language = it })

    internal val gatt = GattLink.Server(this)
    internal var link: Link? = null

    /** Whether the app has a data link (GATT or RFCOMM) to them. */
    val isConnected: Boolean get() = link?.isUp == true

    val advertisedHash: Int = advertisedHash ?: hash(classicAddress, model.prodId)

    /** Drops the data link (GATT or RFCOMM), as when the headphones go out of range. */
    fun disconnect() {
        link?.close()
    }

    /** Sends an unsolicited packet (vendor 1636, no response bit), e.g. notify(0x44, left, right). */
    fun notify(command: Int, vararg payload: Int): Boolean =
        send(VENDOR_RHA, command, ByteArray(payload.size) { payload[it].toByte() })

    /** Notifies the GATT Battery Level (0x2A19) with batteryLeft, if the app enabled its notifications. */
    fun notifyBatteryLevel(): Boolean = (link as? GattLink)?.notifyBattery() == true

    override fun toString() = "$name ($classicAddress / BLE $bleAddress)"

    // ---- protocol ----

    private val vendors = setOf(VENDOR_RHA, protocol.rhaVendorID.toInt() and 0xFFFF, protocol.eqVendorID.toInt() and 0xFFFF)
    private val afterReply = mutableListOf<() -> Unit>()

    private val commands: Map<Int, (ByteArray) -> ByteArray> = buildMap {
        val p = protocol
        // -1 means "not in this protocol"; the first role named for a shared value answers it
        fun on(command: Short, answer: (ByteArray) -> ByteArray) {
            if (command.toInt() != -1 && (command.toInt() and 0xFFFF) !in this) put(command.toInt() and 0xFFFF, answer)
        }
        fun onSet(command: Short, set: (Int) -> Unit) = on(command) { payload ->
            payload.firstOrNull()?.let { set(it.toInt() and 0xFF); ok() } ?: status(p.statusInvalidParameter)
        }
        fun onLevel(command: Short, set: (Int) -> Unit) = on(command) { payload ->
            if (payload.size < 2) status(p.statusInvalidParameter) else { set(u16(payload, 0)); ok() }
        }
        fun onMode(command: Short, bit: Byte) = onSet(command) { ancMode = if (it == 1) bit.toInt() else p.bitFieldAncOff.toInt() }

        on(p.commandGetBatteryLevel) { ok(batteryLeft, batteryRight) }
        on(p.commandGetMasterSlaveStatus) { ok(leftBud, rightBud) }
        on(p.commandGetFirmwareVersion) { ok() + firmwareVersion.toByteArray() }
        on(p.commandGetSerialNumber) { ok() + serialNumber.toByteArray() }
        on(p.commandGetAudioPromptLanguage) { ok(language) }
        on(p.commandGetAutomaticWearDetectionState) { ok(wearDetection) }
        onSet(p.commandSetAutomaticWearDetectionState) { wearDetection = it }
        on(p.commandGetAutoPowerOffMode) { ok(autoTimer) }
        onSet(p.commandSetAutoPowerOffMode) {
            if (it == POWER_OFF) {
                afterReply += { disconnect() }
            } else {
                autoTimer = it
            }
        }
        on(p.commandGetSmartAssistantState) { ok(assistant) }
        onSet(p.commandSetSmartAssistantState) { assistant = it }
        on(p.commandGetCinemaState) { ok(cinema) }
        onSet(p.commandSetCinemaState) { cinema = it }
        on(p.commandGetGamingState) { ok(gaming) }
        onSet(p.commandSetGamingState) { gaming = it }

        onMode(p.commandSetAncState, p.bitFieldAncOn)
        onMode(p.commandSetAmbientState, p.bitFieldEnv)
        onMode(p.commandSetSpeechFilter, p.bitFieldSpeech)
        onMode(p.commandSetHearThroughState, p.bitFieldQA)
        on(p.commandResetAncFeatures) { ancMode = p.bitFieldAncOff.toInt(); ok() }
        on(p.commandGetAncFeatures) { ok(ancMode) }
        on(p.commandGetAncLevel) { ok(ancLevel) }
        onSet(p.commandSetAncLevel) { ancLevel = it }
        on(p.commandGetAmbientLevel) { ok(ambientLevel shr 8, ambientLevel) }
        onLevel(p.commandSetAmbientLevel) { ambientLevel = it }
        on(p.commandGetSpeechLevel) { ok(speechLevel shr 8, speechLevel) }
        onLevel(p.commandSetSpeechLevel) { speechLevel = it }

        on(p.commandGetEQ) { ok(eqPreset) }
        onSet(p.commandSetEQ) { eqPreset = it }
        on(p.commandSetUserEQParameter) { payload ->
            if (payload.size < 4) status(p.statusInvalidParameter)
            else { userEq[u16(payload, 0)] = u16(payload, 2); ok() }
        }
        on(p.commandGetUserEQParameter) { payload ->
            if (payload.size < 2) status(p.statusInvalidParameter)
            else (userEq[u16(payload, 0)] ?: 0).let { ok(payload[0].toInt(), payload[1].toInt(), it shr 8, it) }
        }
        on(p.commandGetCustomisation) { ok() + gestures }
        on(p.commandSetCustomisation) { payload ->
            if (payload.size != gestures.size) status(p.statusInvalidParameter)
            else {
                payload.forEachIndexed { i, b -> if (b != DO_NOT_CHANGE) gestures[i] = b }
                ok()
            }
        }
        on(p.commandEnableDisableMasterShareMe) { payload ->
            payload.firstOrNull()?.let { shareMaster = it.toInt(); ok(shareMaster) } ?: status(p.statusInvalidParameter)
        }
        on(p.commandEnableDisableSlaveShareMe) { payload ->
            payload.firstOrNull()?.let { shareSlave = it.toInt(); ok(shareSlave) } ?: status(p.statusInvalidParameter)
        }
        onSet(p.commandFindMe) { findMeTone = it }
        onSet(p.commandGetAudioControl) { op ->
            val wasPaused = paused
            when (op.toByte()) {
                p.audioPlay -> paused = false
                p.audioPause, p.audioStop -> paused = true
            }
            if (paused != wasPaused) {
                afterReply += { notify(p.notificationPlayPause.toInt(), if (paused) 1 else 0) }
            }
        }
        on(COMMAND_REGISTER_NOTIFICATION.toShort()) { payload -> payload.firstOrNull()?.let { registeredEvents += it.toInt() }; ok() }
        on(COMMAND_CANCEL_NOTIFICATION.toShort()) { payload -> payload.firstOrNull()?.let { registeredEvents -= it.toInt() }; ok() }
    }

    private fun ok(vararg data: Int) = ByteArray(1 + data.size) { if (it == 0) protocol.statusSuccess else data[it - 1].toByte() }

    private fun status(status: Byte) = byteArrayOf(status)

    /** A packet from the app (vendor, command, payload; main thread). Acks from the app are only recorded. */
    internal fun receive(packet: ByteArray) {
        if (packet.size < 4) return
        received += packet
        val vendor = u16(packet, 0)
        val commandId = u16(packet, 2)
        if (silent || commandId and RESPONSE_BIT != 0) return
        val payload = packet.copyOfRange(4, packet.size)
        val answer = (if (vendor == VENDOR_RHA) upgrade.onCommand(commandId, payload) else null)
            ?: (if (vendor in vendors) commands[commandId] else null)?.invoke(payload)
            ?: status(protocol.statusNotSupported)
        send(vendor, commandId or RESPONSE_BIT, answer)
        val after = afterReply.toList()
        afterReply.clear()
        after.forEach { it() }
    }

    private fun send(vendor: Int, command: Int, payload: ByteArray): Boolean {
        val packet = byteArrayOf((vendor shr 8).toByte(), vendor.toByte(), (command shr 8).toByte(), command.toByte()) + payload
        return link?.takeIf { it.isUp }?.send(packet) == true
    }

    /** The BLE advertisement: flags, name, manufacturer data 64 06 | hash (LE) | product id (5-bit letters, LE). */
    private val advertisement: ByteArray = run {
        val brand = (model.prodId[0] - 'A') or ((model.prodId[1] - 'A') shl 5)
        val h = this.advertisedHash
        val manufacturer = byteArrayOf(0x64, 0x06, h.toByte(), (h shr 8).toByte(), (h shr 16).toByte(), (h shr 24).toByte(),
            brand.toByte(), (brand shr 8).toByte())
        val nameBytes = name.toByteArray()
        byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes +
            byteArrayOf((manufacturer.size + 1).toByte(), 0xFF.toByte()) + manufacturer
    }

    private fun appear(adapter: BluetoothAdapter) {
        val classic = adapter.getRemoteDevice(classicAddress)
        Shadow.extract<ShadowBluetoothDevice>(classic).apply {
            setName(this@StandInHeadphones.name)
            setType(BluetoothDevice.DEVICE_TYPE_DUAL)
            setBondState(BluetoothDevice.BOND_BONDED)
        }
        connectA2dp(adapter, classic)
        val ble = adapter.getRemoteDevice(bleAddress)
        Shadow.extract<ShadowBluetoothDevice>(ble).apply {
            setName(this@StandInHeadphones.name)
            setType(BluetoothDevice.DEVICE_TYPE_LE)
            setGattConnectionInterceptor { newGatt -> link = GattLink(this@StandInHeadphones, newGatt) }
        }
        val result = ScanResult(ble, ScanRecord.parseFromBytes(advertisement), -50, SystemClock.elapsedRealtimeNanos())
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
        // scans started later get it from the scanner; scans already running get it now
        scanner.addScanResult(result)
        for (callback: ScanCallback in scanner.scanCallbacks.toList()) {
            main.post { callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        }
    }

    /** A data link to the app: GATT or RFCOMM. */
    internal interface Link {
        val isUp: Boolean
        /** Sends vendor(2) command(2) payload, framed for the transport. */
        fun send(packet: ByteArray): Boolean
        /** The headphones drop the link. */
        fun close()
    }

    companion object {
        const val VENDOR_RHA = 0x0664
        const val RESPONSE_BIT = 0x8000
        const val COMMAND_REGISTER_NOTIFICATION = 0x4001
        const val COMMAND_CANCEL_NOTIFICATION = 0x4002
        private const val POWER_OFF = 128
        private const val DO_NOT_CHANGE = 0x80.toByte()
        private const val BIND_REAL_SERVICES = "robolectric.bindRealServices"

        /** Where the headphones act: the main looper, as the app's Bluetooth callbacks do. */
        internal val main: Handler get() = Handler(Looper.getMainLooper())

        private var application: Any? = null
        private val installed = mutableListOf<StandInHeadphones>()
        private var a2dp: BluetoothA2dp? = null
        private val bonded = mutableSetOf<BluetoothDevice>()
        internal var rfcomm: RfcommLink? = null

        /** The headphones installed in this test. */
        val all: List<StandInHeadphones> get() = forThisTest().installed.toList()

        /**
         * Turns the phone's Bluetooth on and installs one pair of each model (or of the models given):
         * A2DP-connected, bonded and advertising. Also lets the app bind its real Bluetooth services
         * (system property robolectric.bindRealServices), so that they reach these headphones.
         */
        fun install(vararg models: Model): List<StandInHeadphones> =
            (if (models.isEmpty()) Model.values() else models).map { add(it) }

        /**
         * Installs one pair. advertisedHash replaces the hash it advertises (e.g. a wrong one, so that the
         * app can't match it with its classic connection).
         */
        fun add(model: Model, name: String? = null, advertisedHash: Int? = null): StandInHeadphones {
            forThisTest()
            if (System.getProperty(BIND_REAL_SERVICES) == null) System.setProperty(BIND_REAL_SERVICES, "true")
            val adapter = BluetoothAdapter.getDefaultAdapter()
            Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
            val n = installed.size + 1
            val phones = StandInHeadphones(model, name ?: "${model.trueName} stand-in",
                "70:B3:D5:10:00:%02X".format(n), "70:B3:D5:20:00:%02X".format(n), advertisedHash)
            installed += phones
            phones.appear(adapter)
            if (rfcomm == null) rfcomm = RfcommLink(adapter.getRemoteDevice(phones.classicAddress)).also { it.listen() }
            return phones
        }

        /** An old product: an A2DP-connected classic device with this name, no BLE, no protocol. */
        fun addLegacy(name: String): BluetoothDevice {
            forThisTest()
            val adapter = BluetoothAdapter.getDefaultAdapter()
            Shadow.extract<ShadowBluetoothAdapter>(adapter).setEnabled(true)
            val device = adapter.getRemoteDevice("70:B3:D5:30:00:%02X".format(bonded.size + 1))
            Shadow.extract<ShadowBluetoothDevice>(device).apply {
                setName(name)
                setBondState(BluetoothDevice.BOND_BONDED)
            }
            connectA2dp(adapter, device)
            return device
        }

        fun get(model: Model): StandInHeadphones = all.first { it.model == model }

        /** The headphones with this classic or BLE address, if installed. */
        fun at(address: String?): StandInHeadphones? =
            all.firstOrNull { it.classicAddress.equals(address, true) || it.bleAddress.equals(address, true) }

        /**
         * Runs the main looper for about this long in real time: RFCOMM traffic goes through threads (the
         * app's reader/writer and the headphones' socket reader), whose results arrive on the main looper.
         */
        fun settle(millis: Long = 500) {
            val end = System.currentTimeMillis() + millis
            do {
                ShadowLooper.idleMainLooper()
                Thread.sleep(5)
            } while (System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
        }

        private fun connectA2dp(adapter: BluetoothAdapter, device: BluetoothDevice) {
            val shadowAdapter = Shadow.extract<ShadowBluetoothAdapter>(adapter)
            val proxy = a2dp ?: Shadow.newInstanceOf(BluetoothA2dp::class.java).also {
                a2dp = it
                shadowAdapter.setProfileProxy(BluetoothProfile.A2DP, it)
            }
            Shadow.extract<ShadowBluetoothA2dp>(proxy).addDevice(device, BluetoothProfile.STATE_CONNECTED)
            shadowAdapter.setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED)
            bonded += device
            shadowAdapter.setBondedDevices(bonded.toSet())
        }

        /** Robolectric gives every test a new Application and resets its shadows: start afresh then. */
        private fun forThisTest(): Companion {
            val app = RuntimeEnvironment.getApplication()
            if (application !== app) {
                rfcomm?.stop()
                rfcomm = null
                installed.clear()
                bonded.clear()
                a2dp = null
                application = app
            }
            return this
        }

        internal fun u16(bytes: ByteArray, offset: Int) =
            ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

        /** The app's hash (native-lib) of classic MAC bytes + product id + "RHA". */
        private fun hash(classicAddress: String, prodId: String): Int {
            val mac = classicAddress.split(":").map { it.toInt(16).toByte() }.toByteArray()
            val data = mac + prodId.toByteArray() + "RHA".toByteArray()
            return JniInterface.hashJNI(data, data.size)
        }
    }
}
