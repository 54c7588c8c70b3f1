/*
 * Debug screen that lists the GATT packets held in the shared PacketList, keeps the list scrolled
 * to the newest entry and can email the whole log. While the activity lives it registers its
 * adapter and itself as PacketList's adapter and listener, and it clears both in onDestroy. To
 * export, every packet becomes one text line tagged as command, response or notification with a
 * UTC time and hex bytes; the text is written to an external cache file and attached to a mailto
 * intent.
 */
package com.taltetix.rhaconnect.activities.settings.debug

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.activities.TransitionBaseActivity
import com.taltetix.rhaconnect.devices.DeviceData
import com.taltetix.rhaconnect.utils.ByteArrayUtils
import com.taltetix.rhaconnect.utils.GattPacket
import com.taltetix.rhaconnect.utils.PacketList
import com.taltetix.rhaconnect.utils.cacheFileExternal
import com.taltetix.rhaconnect.utils.getExternalCachedFile

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import kotlin.experimental.and

import uk.co.minovo.blegattserver.packetlist.PacketListAdapter

class DebugPacketListActivity: TransitionBaseActivity(), PacketListListener {

    /**
     * The same adapter instance is given to the RecyclerView and to PacketList, so both refer to
     * one list.
     */
    private val devicesAdapter = PacketListAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debug_packet_list)

        val layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.command_list).apply {
            this.layoutManager = layoutManager
            adapter = devicesAdapter
        }
        // Seeds the adapter with the packets already collected before this screen opened.
        devicesAdapter.setListDevices(PacketList.getPacketList())

        findViewById<TextView>(R.id.packets_email).apply {
            setOnClickListener {
                sendEmail()
            }
        }

        findViewById<ImageView>(R.id.settings_main_back).apply {
            setOnClickListener {
                exit()
            }
        }

        PacketList.apply {
            setAdapter(devicesAdapter)
            setListener(this@DebugPacketListActivity)
        }
    }

    override fun onResume() {
        super.onResume()
        val packets = devicesAdapter.getListPackets()
        // An empty list is skipped, since scrolling to size - 1 would mean position -1.
        if(!packets.isEmpty()) {
            findViewById<RecyclerView>(R.id.command_list).smoothScrollToPosition(packets.size - 1)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Nulling both references stops the shared PacketList from keeping this destroyed activity
        // and its adapter reachable.
        PacketList.apply {
            setAdapter(null)
            setListener(null)
        }
    }

    private fun sendEmail() {
        val packets = devicesAdapter.getListPackets()
        var body = ""
        // The subject uses the date form of getTimeStamp, while each packet line uses the
        // time-only form with milliseconds.
        val subject = "RHA Connect Packet List ${getTimeStamp(System.currentTimeMillis(), true)}"
        for (p in packets) {
            body += formatPacket(p)
        }
        composeEmail(subject, body)
    }

    private fun getTimeStamp(timeStamp: Long, includeDate: Boolean = false): String {
        val date = Date(timeStamp)
        // Either pattern is formatted in UTC rather than the device's zone.
        val format = if (includeDate) SimpleDateFormat("yyyy-MM-dd HH:mm:ss") else SimpleDateFormat("HH:mm:ss.SSS")
        format.timeZone = TimeZone.getTimeZone("Etc/UTC")
        return format.format(date)
    }


    private fun formatPacket(packet: GattPacket): String {
        val packetHex = ByteArrayUtils.byteArrayToHexString(packet.values)

        var event = ""
        // BR/EDR packets start with the 4-byte transport header, which the tests below must skip
        val values = if (DeviceData.transportType == 0) packet.values else packet.values.drop(4).toByteArray()

        // sendRecv 1 is tagged "C:". For 2 the response test runs first, so a packet matching both
        // tests gets "R:". A packet matching neither test, or with any other sendRecv, has no tag.
        when (packet.sendRecv) {
            1 -> event = "C:"
            2 -> {
                when {
                    isResponsePacket((values)) -> {
                        event = "R:"
                    }
                    isNotificationPacket((values)) -> {
                        event = "N:"
                    }
                }
            }
        }

        val time = getTimeStamp(packet.time, false)

        // Each line ends in CRLF, so the concatenated body keeps one packet per line.
        return "$event  $time    $packetHex\r\n"
    }

    fun isResponsePacket(byteArray: ByteArray): Boolean {
        var isPacketResponse = false

        // Fewer than three bytes means there is no index 2 to test, so the packet is not a
        // response.
        if (byteArray.size < 3) {
            return isPacketResponse
        }

        val firstByteCommand = byteArray[2]

        // 127.inv() is -128, the byte 0x80, so the mask keeps only the top bit of byte 2; for
        // example 0x81 and 0x80 gives 0x80, which equals -128 and marks a response, while 0x01
        // gives 0.
        val responseBit: Byte = 127.inv().toByte()
        val responseCodeNoError: Byte = -128


        val responseCode = firstByteCommand and responseBit

        if (responseCode == responseCodeNoError) {
            isPacketResponse = true
        }

        return isPacketResponse
    }

    fun isNotificationPacket(byteArray: ByteArray): Boolean {
        var isPacketNotification = false

        // Byte 3 must exist; shorter arrays are never notifications.
        if (byteArray.size < 4) {
            return isPacketNotification
        }

        val zeroByteCommand = byteArray[3]

        val notifyBit: Byte = 0x40 // 01000000
        // Only bit 0x40 of byte 3 is kept; 0x45 gives 0x40 and counts as a notification, 0x05
        // gives 0.
        val notifyCode = zeroByteCommand and notifyBit
        // Notify bit is set
        if (notifyCode == notifyBit) {
            isPacketNotification = true
        }

        return isPacketNotification
    }

    private fun composeEmail(subject: String, body: String) {

        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_SUBJECT, subject)
            // The body is written to a cache file, which is then attached as the stream, rather
            // than placed in the mail text.
            cacheFileExternal("$body".toByteArray(), FOLDER_COMMANDS)
            putExtra(Intent.EXTRA_STREAM, Uri.fromFile(getExternalCachedFile(FOLDER_COMMANDS)))
        }
        // The intent is launched only when some installed activity can handle it; otherwise the
        // export silently does nothing.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        }
    }

    override fun updateUI(size: Int) {
        // Scrolls to index size - 1, the last row when size is the list's current count.
        findViewById<RecyclerView>(R.id.command_list).smoothScrollToPosition(size - 1)
    }

    companion object {
        /**
         * File name of the exported packet log in external cache, despite the constant's name.
         */
        private const val FOLDER_COMMANDS = "commands_received_sent.txt"
    }

}
