/*
 * Keeps one process-wide rolling log of recent packets, shown through an adapter and listener and
 * read by EmailAttachment for reports. Adds and clears lock the list; each add also refreshes the
 * adapter and passes the listener the new count while still holding the lock. getPacketList
 * returns the internal list itself.
 */
package com.taltetix.rhaconnect.utils

import com.taltetix.rhaconnect.activities.settings.debug.PacketListListener
import uk.co.minovo.blegattserver.packetlist.PacketListAdapter

object PacketList {
    private val mPackets = ArrayList<GattPacket>()
    private var adapter: PacketListAdapter? = null
    private var listener: PacketListListener? = null

    // Records a packet, dropping the oldest once more than 500 are held.
    fun addPacket(sendRecv: Int, values: ByteArray) {
        synchronized(mPackets) {
            mPackets.add(GattPacket(sendRecv, values, System.currentTimeMillis()))
            if (mPackets.size > 500) {
                mPackets.removeAt(0)
            }

            adapter?.notifyDataSetChanged()
            listener?.updateUI(mPackets.size)
        }
    }

    fun clear() {
        synchronized(mPackets) {
            mPackets.clear()
        }
    }

    fun getPacketList(): ArrayList<GattPacket>{
        return mPackets
    }

    fun setAdapter(adapter: PacketListAdapter?){
        this.adapter = adapter
    }
    fun setListener(listener: PacketListListener?){
        this.listener = listener
    }
}
