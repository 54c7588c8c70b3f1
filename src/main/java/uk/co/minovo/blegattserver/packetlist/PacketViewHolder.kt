/*
 * Renders one packet row: refreshValues picks a label and colour from the direction flag and, for
 * received packets, from bits in the payload, then writes the UTC time and the hex dump. For
 * received packets, isResponsePacket is tried before isNotificationPacket, so a packet that passes
 * both is shown as a response. Both checks read DeviceData.transportType to choose how many
 * leading bytes to skip.
 */
package uk.co.minovo.blegattserver.packetlist

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.then
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.experimental.and

class PacketViewHolder(rowView: View) : RecyclerView.ViewHolder(rowView) {

    private val textPacketType : TextView = rowView.findViewById(R.id.tv_packet_type) as TextView
    private val textSendRecv : TextView = rowView.findViewById(R.id.tv_send_receive) as TextView
    private val textBinaryPacket : TextView = rowView.findViewById(R.id.tv_binary_packet)
    /**
     * These are read from the inflated layout before any refresh, so the unclassified branch can
     * reset a recycled row that an earlier bind tinted.
     */
    private val defaultPacketTypeColour: Int = textPacketType.currentTextColor
    private val defaultSendRecvColour: Int = textSendRecv.currentTextColor
    private val defaultBinaryPacketColour: Int = textBinaryPacket.currentTextColor

    fun refreshValues(sendRecv : Int, byteArray: ByteArray, timeStamp: Long) {
        val context = textBinaryPacket.context
        val resources = context.resources

        val timeString = getTimeStamp(timeStamp)
        var colour: Int

        // Any other sendRecv value matches no branch, so the label, time and colours keep whatever
        // an earlier bind set; only the hex text is replaced.
        when (sendRecv) {
            PACKET_COMMAND -> {
                colour = resources.getColor(R.color.packet_command, null)
                textPacketType.text = "C:"
                textPacketType.setTextColor(colour)
                textSendRecv.text = "$timeString "
                textBinaryPacket.setTextColor(colour)
                textSendRecv.setTextColor(colour)
            }
            PACKET_RECEIVED -> {
                if (isResponsePacket(byteArray)) {
                    colour = resources.getColor(R.color.packet_response, null)
                    textPacketType.text = "R:"
                    textPacketType.setTextColor(colour)
                    textBinaryPacket.setTextColor(colour)
                    textSendRecv.setTextColor(colour)
                    textSendRecv.text = "$timeString "
                }
                else if (isNotificationPacket(byteArray)) {
                    colour = resources.getColor(R.color.packet_notification, null)
                    textPacketType.text = "N:"
                    textPacketType.setTextColor(colour)
                    textBinaryPacket.setTextColor(colour)
                    textSendRecv.setTextColor(colour)
                    textSendRecv.text = "$timeString "
                }
                else {
                    textPacketType.text = ""
                    textPacketType.setTextColor(defaultPacketTypeColour)
                    textBinaryPacket.setTextColor(defaultBinaryPacketColour)
                    textSendRecv.setTextColor(defaultSendRecvColour)
                    textSendRecv.text = "$timeString "
                }
            }
        }

        textBinaryPacket.text = ByteArrayUtils.byteArrayToHexString(byteArray)
    }

    fun isResponsePacket(byteArray: ByteArray): Boolean {
        // When transportType is 0 the header offset is 0; otherwise the elvis fallback gives 4, so
        // the op code is read at index 6 instead of 2.
        val headerOffset = (DeviceData.transportType == 0).then(0) ?: 4
        if (byteArray.size < 3 + headerOffset)
            return false

        // 0x7f.inv() as a byte is 0x80, so only the top bit survives: 0x85 gives 0x80 and counts
        // as a response, while 0x05 gives 0 and does not.
        val op_code = byteArray[2 + headerOffset].and(0x7f.inv().toByte())
        return op_code == ACKNOWLEDGEMENT_BIT
    }

    fun isNotificationPacket(byteArray: ByteArray): Boolean {
        val headerOffset = (DeviceData.transportType == 0).then(0) ?: 4
        if (byteArray.size < 4 + headerOffset)
            return false

        // This needs one more byte than the response check, e.g. 0x41 masked with 0x40 gives 0x40
        // and counts as a notification.
        val fragmentField = byteArray[3 + headerOffset].and(NOTIFICATION_BIT)
        return fragmentField == NOTIFICATION_BIT
    }

    fun getTimeStamp(timeStamp: Long) : String? {
        val netDate = Date(timeStamp)
        // Only the time of day is kept, with the date dropped, so 3723004 ms formats as
        // "01:02:03.004" in UTC.
        val sdf = SimpleDateFormat("HH:mm:ss.SSS")
        sdf.timeZone = TimeZone.getTimeZone("Etc/UTC")
        return sdf.format(netDate)
    }

    companion object {
        const val PACKET_COMMAND : Int = (1)
        const val PACKET_RECEIVED : Int = (2)
        const val ACKNOWLEDGEMENT_BIT : Byte = 0x80.toByte()
        const val NOTIFICATION_BIT : Byte = 0x40.toByte()
    }
}
