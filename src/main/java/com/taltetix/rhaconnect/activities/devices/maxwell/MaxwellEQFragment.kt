/*
 * Maxwell EQ screen that reuses CommonEQFragment and only routes its outgoing RHAP packets to the
 * hosting MaxwellHomeScreenActivity.
 */
package com.taltetix.rhaconnect.activities.devices.maxwell

import com.taltetix.rhaconnect.activities.devices.common.CommonEQFragment
import com.rha_connect.qualcomm.qti.libraries.rhap.RhapHandlerInterface

class MaxwellEQFragment : CommonEQFragment() {

    override fun sendRHAPPacket(packet: ByteArray, isOverwritable: Boolean, rhapHandlerInterface: RhapHandlerInterface): Boolean {
        // This hard cast throws when the fragment is detached or hosted by another activity,
        // rather than returning false.
        val outer = activity as MaxwellHomeScreenActivity
        return outer.sendRHAPPacket(packet, isOverwritable, rhapHandlerInterface)
    }

    companion object {

        private val TAG = MaxwellEQFragment::class.java.simpleName

        internal fun newInstance(): MaxwellEQFragment {
            return MaxwellEQFragment()
        }
    }
}
