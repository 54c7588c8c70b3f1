// Stand-in for real headphones, for Robolectric: the GATT side of StandInHeadphones. When the app calls
// connectGatt on the headphones' BLE address, Robolectric's ShadowBluetoothDevice hands the new BluetoothGatt to
// this link, which serves the headphones' services through ShadowBluetoothGatt (vendor RHAP/GAIA service of the
// model's protocol, Battery 0x2A19, Device Information 0x2A26/0x2A25, Immediate Alert 0x2A06), passes the app's
// command writes to the headphones and sends their answers as notifications of the response characteristic.
package standin

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import java.util.UUID
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt

/** One GATT connection from the app; it wraps the app's callback, so it sees what the app writes. */
internal class GattLink(private val phones: StandInHeadphones, private val gatt: BluetoothGatt) :
    BluetoothGattCallback(), StandInHeadphones.Link {

    private val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
    private val app: BluetoothGattCallback = shadow.gattCallback
    private val notifying = mutableSetOf<UUID>()
    @Volatile private var up = false

    init {
        shadow.gattCallback = this
        phones.gatt.services.forEach { shadow.addDiscoverableService(it) }
        phones.gatt.notifiable.forEach { shadow.allowCharacteristicNotification(it) }
        // the link comes up a moment later, as over the air
        StandInHeadphones.main.post {
            if (shadow.isClosed) return@post
            if (phones.unreachable) onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED)
            else shadow.notifyConnection(phones.bleAddress)
        }
    }

    override val isUp: Boolean get() = up && !shadow.isClosed

    override fun send(packet: ByteArray): Boolean = notify(phones.gatt.response, packet)

    fun notifyBattery(): Boolean = notify(phones.gatt.battery, byteArrayOf(phones.batteryLeft.toByte()))

    @Suppress("DEPRECATION")
    private fun notify(characteristic: BluetoothGattCharacteristic, value: ByteArray): Boolean {
        if (!isUp || characteristic.uuid !in notifying) return false
        characteristic.setValue(value)
        app.onCharacteristicChanged(gatt, characteristic, value)
        return true
    }

    override fun close() {
        if (isUp) shadow.notifyDisconnection(phones.bleAddress)
    }

    // ---- the app's GATT callback, seen from the headphones ----

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        up = newState == BluetoothProfile.STATE_CONNECTED
        if (!up) notifying.clear()
        app.onConnectionStateChange(gatt, status, newState)
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
        app.onCharacteristicRead(gatt, characteristic, value, status)

    @Deprecated("the framework's older form, kept for callbacks that override it")
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
        app.onCharacteristicRead(gatt, characteristic, status)

    @Suppress("DEPRECATION")
    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // the app may write the same characteristic again from inside its callback: keep this value first
        val value = characteristic.value?.clone() ?: ByteArray(0)
        app.onCharacteristicWrite(gatt, characteristic, status)
        when (characteristic.uuid) {
            phones.protocol.commandCharacteristicUUID -> StandInHeadphones.main.post { if (isUp) phones.receive(value) }
            ALERT_LEVEL -> if (!phones.silent && value.isNotEmpty()) phones.alertLevel = value[0].toInt()
        }
    }

    @Suppress("DEPRECATION")
    override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
        val uuid = descriptor.characteristic.uuid
        if (descriptor.value?.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) == false) notifying += uuid
        else notifying -= uuid
        app.onDescriptorWrite(gatt, descriptor, status)
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

    /** The headphones' GATT database (shared by their connections). */
    internal class Server(private val phones: StandInHeadphones) {
        private val protocol = phones.protocol
        val response = characteristic(protocol.responseCharacteristicUUID, NOTIFY, true)
        private val command = characteristic(protocol.commandCharacteristicUUID, WRITE, false)
        private val data = characteristic(protocol.dataCharacteristicUUID, NOTIFY or WRITE or WRITE_NO_RESPONSE, true)
        val battery = characteristic(BATTERY_LEVEL, READ or NOTIFY, true)
        private val firmware = characteristic(FIRMWARE_REVISION, READ, false)
        private val serial = characteristic(SERIAL_NUMBER, READ, false)
        private val alert = characteristic(ALERT_LEVEL, WRITE_NO_RESPONSE, false)

        val services: List<BluetoothGattService> = listOf(
            service(protocol.gattServiceUUID, command, response, data),
            service(SERVICE_BATTERY, battery),
            service(SERVICE_DEVICE_INFORMATION, firmware, serial),
            service(SERVICE_IMMEDIATE_ALERT, alert)
        )
        val notifiable = listOf(response, data, battery)

        init {
            refreshValues()
        }

        /** Readable values follow the headphones' state; silent headphones answer no read (no value). */
        @Suppress("DEPRECATION")
        fun refreshValues() {
            battery.setValue(if (phones.silent) null else byteArrayOf(phones.batteryLeft.toByte()))
            firmware.setValue(if (phones.silent) null else phones.firmwareVersion.toByteArray())
            serial.setValue(if (phones.silent) null else phones.serialNumber.toByteArray())
        }

        private fun characteristic(uuid: UUID, properties: Int, withConfig: Boolean) =
            BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE).apply {
                if (withConfig) addDescriptor(BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
            }

        private fun service(uuid: UUID, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                characteristics.forEach { addCharacteristic(it) }
            }
    }

    companion object {
        private fun sig(short: String): UUID = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
        val SERVICE_BATTERY = sig("180f")
        val SERVICE_DEVICE_INFORMATION = sig("180a")
        val SERVICE_IMMEDIATE_ALERT = sig("1802")
        val BATTERY_LEVEL = sig("2a19")
        val FIRMWARE_REVISION = sig("2a26")
        val SERIAL_NUMBER = sig("2a25")
        val ALERT_LEVEL = sig("2a06")
        val CLIENT_CHARACTERISTIC_CONFIG = sig("2902")
        /** The status Android reports when a connection attempt times out. */
        private const val GATT_ERROR = 133
        private const val READ = BluetoothGattCharacteristic.PROPERTY_READ
        private const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE
        private const val WRITE_NO_RESPONSE = BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        private const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
    }
}
