package uk.co.minovo.blegattserver.packetlist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.taltetix.rhaconnect.R
import com.taltetix.rhaconnect.utils.GattPacket

/**
 * RecyclerView adapter that displays a list of GATT packets.
 */
class PacketListAdapter : RecyclerView.Adapter<PacketViewHolder>() {

    private lateinit var mPackets : ArrayList<GattPacket>

    /**
     * Create new row views (invoked by the layout manager)
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PacketViewHolder {
        // Create a new view
        val rowView: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_devices_item, parent, false)

        return PacketViewHolder(rowView)
    }

    /**
     * Bind data from dataset and recycle views (invoked by the layout manager)
     */
    override fun onBindViewHolder(holder: PacketViewHolder, position: Int) {
        synchronized(mPackets) {
            // get the element from the dataset at this position
            val gattPacket = mPackets[position]

            // replace the contents of the view
            holder.refreshValues(gattPacket.sendRecv, gattPacket.values, gattPacket.time)
        }
    }

    /**
     * Return the size of the dataset (invoked by the layout manager)
     */
    override fun getItemCount(): Int {
        return mPackets.size
    }

    fun setListDevices(packets: ArrayList<GattPacket>) {
        mPackets = packets
        notifyDataSetChanged()
    }

    fun getListPackets(): ArrayList<GattPacket> {
        return mPackets
    }

    companion object {
        private val TAG = PacketListAdapter::class.java.simpleName
    }
}
