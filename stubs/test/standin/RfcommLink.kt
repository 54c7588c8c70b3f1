// Stand-in for real headphones, for Robolectric: the RFCOMM side of StandInHeadphones. Robolectric's
// ShadowBluetoothDevice hands one BluetoothSocket (piped streams, ShadowBluetoothSocket) to whoever calls
// createRfcommSocketToServiceRecord, whatever the device; this link takes the other ends of its pipes, and once
// the app has connected the socket it answers as the installed headphones at the address the app is connecting
// to (DeviceData.macAddress, the address the app binds its BR/EDR service with). Frames are GAIA over BR/EDR:
// [0xFF, version, flags, payload length] vendor(2) command(2) payload, no trailer.
package standin

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.taltetix.rhaconnect.devices.DeviceData
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers

/** Listens for the app's RFCOMM connection; a new socket is readied after each one ends. */
internal class RfcommLink(private val anyDevice: BluetoothDevice) {

    private var connection: Connection? = null

    /** Makes Robolectric create a fresh socket, the one the app's next createRfcommSocketToServiceRecord gets. */
    fun listen() {
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        val socket = anyDevice.createRfcommSocketToServiceRecord(SPP)
        connection = Connection(socket).also { it.start() }
    }

    fun stop() {
        connection?.stop()
        connection = null
    }

    /** One socket: the headphones' reader thread and, once connected, their data link. */
    private inner class Connection(private val socket: BluetoothSocket) : StandInHeadphones.Link {
        private val shadow = Shadow.extract<ShadowBluetoothSocket>(socket)
        private val fromApp: InputStream = shadow.outputStreamSink
        private val thread = Thread(::readLoop, "stand-in headphones RFCOMM").apply { isDaemon = true }
        @Volatile private var stopped = false
        @Volatile private var hungUp = false
        private var phones: StandInHeadphones? = null

        fun start() = thread.start()

        fun stop() {
            stopped = true
            thread.interrupt()
        }

        override val isUp: Boolean get() = !hungUp && socket.isConnected

        override fun send(packet: ByteArray): Boolean {
            val length = packet.size - 4
            val frame = byteArrayOf(START_OF_FRAME, VERSION, 0, length.toByte()) + packet
            return try {
                shadow.inputStreamFeeder.apply { write(frame); flush() }
                true
            } catch (e: IOException) {
                false
            }
        }

        /** The headphones hang up: the app reads the end of the stream. */
        override fun close() {
            if (hungUp) return
            hungUp = true
            try {
                shadow.inputStreamFeeder.close()
            } catch (e: IOException) {
                // already gone
            }
        }

        private fun readLoop() {
            var connected = false
            try {
                while (!stopped) {
                    if (!connected && socket.isConnected) {
                        connected = true
                        StandInHeadphones.main.post(::attach)
                    }
                    if (fromApp.available() > 0) {
                        readFrame()?.let { packet -> StandInHeadphones.main.post { phones?.receive(packet) } }
                    } else if (connected && !socket.isConnected) {
                        break
                    } else {
                        Thread.sleep(POLL_MILLIS)
                    }
                }
            } catch (e: InterruptedException) {
                return
            } catch (e: IOException) {
                // the app's end is gone
            }
            if (!stopped) StandInHeadphones.main.post(::detach)
        }

        /** Bytes outside a frame are dropped, as the app's own reader does. */
        private fun readFrame(): ByteArray? {
            if (fromApp.read().toByte() != START_OF_FRAME) return null
            val header = readFully(3)
            return readFully(4 + (header[2].toInt() and 0xFF))
        }

        private fun readFully(length: Int): ByteArray {
            val bytes = ByteArray(length)
            var read = 0
            while (read < length) {
                val count = fromApp.read(bytes, read, length - read)
                if (count < 0) throw IOException("end of stream")
                read += count
            }
            return bytes
        }

        private fun attach() {
            phones = StandInHeadphones.at(DeviceData.macAddress)?.also { it.link = this }
        }

        private fun detach() {
            hungUp = true
            phones?.let { if (it.link === this) it.link = null }
            if (connection === this) listen()
        }
    }

    companion object {
        /** Serial Port Profile, the service the app's BR/EDR service connects to. */
        val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        private const val START_OF_FRAME = 0xFF.toByte()
        private const val VERSION: Byte = 1
        private const val POLL_MILLIS = 5L
    }
}
