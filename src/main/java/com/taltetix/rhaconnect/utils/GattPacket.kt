/*
 * One logged packet: direction code, raw bytes and capture time in milliseconds.
 */
package com.taltetix.rhaconnect.utils

class GattPacket(val sendRecv: Int, val values: ByteArray, val time: Long) {
}
