/*
 * A RhapPacket variant whose buildBytes ignores its arguments and always returns an empty array,
 * with fixed values kept in its companion.
 */
package com.taltetix.rhaconnect.rhap.handlers

import com.rha_connect.qualcomm.qti.libraries.rhap.packets.RhapPacket

class MockRhapPacket : RhapPacket() {

    override fun buildBytes(commandId: Int, payload: ByteArray?): ByteArray {
        return ByteArray(0)
    }

    companion object {
        const val VIRTUAL_DEVICE_PREFIX = "Virtual "
        /**
         * Readable everywhere, but settable only inside MockRhapPacket.
         */
        var PRIMARY_BATTERY_HEX_LEVEL: Byte = 0x33
            private set
        var SECONDARY_BATTERY_HEX_LEVEL = 0x42.toByte()
            private set
        const val PRIMARY_BATTERY_LEVEL = 0x33

    }
}
