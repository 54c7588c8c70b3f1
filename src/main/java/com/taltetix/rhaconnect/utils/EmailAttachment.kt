/*
 * Builds a plain-text diagnostic report and exposes it as a shareable content URI for an email
 * attachment. createAttachment calls createContent, which gathers phone details, DeviceData's
 * firmware, product and serial values, the caller's message, every packet held by PacketList and
 * the stack trace, then writes it all to a timestamped file in the app's files directory. Received
 * packets are tagged by testing header bits with isResponsePacket and isNotificationPacket. All
 * timestamps are rendered in UTC.
 */
package com.taltetix.rhaconnect.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import com.taltetix.rhaconnect.devices.DeviceData
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.experimental.and
import timber.log.Timber

class EmailAttachment(private val context: Context, private val stackTrace: String, private val message: String) {

    companion object {
        const val ERROR_LOG = "Attachment.log"
    }

    /**
     * Returns null when writing fails; if FileProvider cannot map the written file, the failure
     * goes to Tracking and result keeps its initial null.
     */
    fun createAttachment(): Uri? {
        var result: Uri? = null
        // The name is Message plus a yyyyMMdd_HHmmss stamp, so two reports made within the same
        // second share a name and the later write replaces the earlier file.
        val fileName = "Message${getTimeStamp(System.currentTimeMillis(), true)}.log"
        val path = context.filesDir
        val location = File(path, fileName)


        val ret = path.mkdirs()
        Timber.d("created files dir ${ret}")
        try {
            val content = createContent()
            val csv = FileWriter(location)
            csv.append(content)
            csv.flush()
            csv.close()
        } catch (e: IOException) {
            // Analytics - No Context - Error writing file
            Tracking.logException(message = "Failed to generate attachment")
            return null
        }

        try {
            // getUriForFile throws when no provider with this authority covers the file, and the
            // catch below then leaves the result null.
            val authority = context.applicationInfo.packageName + ".provider"
            Timber.d("Authority = $authority, location = $location")
            result = FileProvider.getUriForFile(context, authority, location)
            Timber.d("Attachment ${location.absolutePath}")
        } catch (e: Exception) {
            // Analytics - No Context - Failed to get file provider uri
            Tracking.logException(message = "Failed to get FileProvider uri ${e.message}")
        }

        return result
    }

    fun createContent(): String {
        var output = ""
        /*
        Phone Make:       Samsung
        Phone Model:      blah
        OS Version:       28
        App Version:      1.1.5
        Firmware Version: 1.31
        Product Id:       1234567
        Device Name:      Sphere
        Serial Number:    sdljfldjflsjdljlfadf
        Error Message:    I got an error connecting to a device

        Message Log:
        C:   09:10:56.493  0022000000

        Stack Trace:
        Blah blah blaj blah blah
         */
        output += "Phone Make:       ${phoneMake()}\n"
        output += "Phone Model:      ${phoneModel()}\n"
        output += "OS Version:       ${getOSVersion()}\n"
        output += "App Version:      ${getAppVersion()}\n"
        output += "Firmware Version: ${getFirmwareVersion()}\n"
        output += "Product Id:       ${getProductId()}\n"
        output += "Device Name:      ${getDeviceName()}\n"
        output += "Serial Number:    ${getSerialNumber()}\n"
        output += "Error Message:    $message\n\n"
        output += "Message Log:\n"
        output += getMessageLog()
        output += "\n\nStack Trace:\n"
        output += stackTrace
        output += "\n"

        return output
    }

    private fun phoneMake(): String {
        return Build.MANUFACTURER
    }

    private fun phoneModel(): String {
        return Build.MODEL
    }

    private fun getOSVersion(): String {
        // %2d pads to width two, so level 9 becomes " 9" while 28 stays "28".
        return String.format("%2d", Build.VERSION.SDK_INT)
    }

    private fun getAppVersion(): String {
        return "1.0.1-ch100, 2241"
    }

    private fun getFirmwareVersion(): String {
        return DeviceData.firmwareVersion
    }

    private fun getProductId(): String {
        val deviceType = DeviceData.deviceType
        return if (deviceType != null) {
            // A null prodName and a missing device type both give an empty Product Id line rather
            // than dropping it.
            deviceType.prodName ?: ""
        } else {
            ""
        }
    }

    private fun getDeviceName(): String {
        val deviceType = DeviceData.deviceType
        return if (deviceType != null) {
            deviceType.deviceName
        } else {
            ""
        }
    }

    private fun getSerialNumber(): String {
        return DeviceData.serialNumber
    }

    private fun getMessageLog(): String {
        var result = ""
        // Packets come out in list order, oldest first, since PacketList drops from the front.
        val packets = PacketList.getPacketList()
        for (packet in packets) {
            result += formatPacket(packet)
        }
        return result
    }

    private fun formatPacket(packet: GattPacket): String {
        var packetString = ByteArrayUtils.byteArrayToHexString(packet.values)
        // Direction 1 is a command and 2 is classified by header bits; any other value gets no
        // tag. Response is tested first, so a packet passing both tests is tagged R:.
        val sendRecv = when (packet.sendRecv) {
            1 -> "C:"
            2 -> when {
                isResponsePacket(packet.values) -> "R:"
                isNotificationPacket(packet.values) -> "N:"
                else -> ""
            }
            else -> ""
        }
        val time = getTimeStamp(packet.time)
        return "$sendRecv  $time    $packetString\r\n"
    }

    fun isResponsePacket(byteArray: ByteArray): Boolean {
        var nResult = false
        if (byteArray.size < 3) {
            return false
        }

        /*
        Response Packet
         */
        val responseMask = 0x7f.inv().toByte()
        if ((byteArray[2] and responseMask) == 0x80.toByte()) {
            nResult = true
        }
        return nResult
    }

    fun isNotificationPacket(byteArray: ByteArray): Boolean {
        var nResult = false
        // Needs a fourth byte whose bit 0x40 is set; 0x41 qualifies, 0x81 does not.
        if (byteArray.size < 4) {
            return false
        }

        /*
        Notification Packet
         */
        val notificationMask = 0x40.toByte()
        if ((byteArray[3] and notificationMask) == 0x40.toByte()) {
            nResult = true
        }
        return nResult
    }

    /*
    Gets a time stamp in the format HH:mm:ss.SSS or yyyyMMdd_HHmmss
     */
    private fun getTimeStamp(timeStamp: Long, includeDate: Boolean = false): String {
        val date = Date(timeStamp)
        val sdf = if (includeDate) {
            SimpleDateFormat("yyyyMMdd_HHmmss")
        } else {
            SimpleDateFormat("HH:mm:ss.SSS")
        }
        // UTC keeps stamps independent of the device zone; 3723004 ms formats as 01:02:03.004, so
        // a packet line reads "C:  01:02:03.004    " plus hex and CRLF.
        sdf.timeZone = TimeZone.getTimeZone("Etc/UTC")
        return sdf.format(date)
    }

}
