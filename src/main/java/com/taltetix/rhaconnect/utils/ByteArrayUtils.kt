/*
 * Converts between hex strings, byte arrays and integers, and builds debug text for Bluetooth GATT
 * descriptors and characteristics. The descriptor dump goes through dumpCharacteristicUUID to
 * dumpCharacteristic, and each renders values as spaced hex via bytesToHex. A null at any level
 * becomes literal "is null" text instead of an exception.
 */
package com.taltetix.rhaconnect.utils

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import java.util.UUID

object ByteArrayUtils {
    /**
     * Expects an even-length string; each character pair becomes one byte with the first digit in
     * the high nibble, so "1a" gives 26.
     */
    fun hexStringToByteArray(s: String): ByteArray {
        val length = s.length
        val data = ByteArray(length / 2)
        var i = 0
        while (i < length) {
            data[i / 2] = ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    @Suppress("NestedBlockDepth")
    fun byteArrayToHexString(byteData: ByteArray, appendSpace: Boolean): String {
        val sb = StringBuilder()
        val space = if (appendSpace) " " else ""
        for (b in byteData) {
            // Negative bytes print as their unsigned value, so -1 comes out as ff; a space, if
            // requested, follows every byte including the last.
            val st = String.format("%02x", b)
            sb.append(st)
            sb.append(space)
        }
        return sb.toString()
    }

    /**
     * Always spaced, so the result ends with a space: [1, 2] gives "01 02 ".
     */
    fun byteArrayToHexString(byteData: ByteArray) =
        bytesToHex(byteData, true)

    fun byteArrayConcat(vararg arrays: ByteArray): ByteArray {
        // Summing all lengths first lets the result be allocated once; with no arguments an empty
        // array is returned.
        val totalSize = arrays.sumOf { it.size }
        val result = ByteArray(totalSize)
        var offset = 0
        for (array in arrays) {
            System.arraycopy(array, 0, result, offset, array.size)
            offset += array.size
        }
        return result
    }

    /**
     * Reverses in place and returns the same array, so every holder of that reference sees the new
     * order; the middle element of an odd-length array stays put.
     */
    fun byteArrayReverse(array: ByteArray?): ByteArray? {
        if (array == null) {
            return null
        }
        var i = 0
        var j = array.size - 1
        var tmp: Byte
        while (j > i) {
            tmp = array[j]
            array[j] = array[i]
            array[i] = tmp
            j--
            i++
        }
        return array
    }

    fun dumpBluetoothGattDescriptor(descriptor: BluetoothGattDescriptor): String {
        val descUuid = descriptor.uuid
        val descCharacteristic = descriptor.characteristic
        val descriptorValue = descriptor.value

        var output = ""
        if (descUuid != null) {
            output += dumpCharacteristicUUID(descUuid, descCharacteristic)
        }
        output += if (descriptorValue != null) {
            ", descriptor value " + byteArrayToHexString(descriptorValue)
        } else {
            ", descriptor value is null"
        }
        return output
    }

    fun dumpCharacteristicUUID(
        uuid: UUID?,
        characteristic: BluetoothGattCharacteristic?
    ): String {
        return "" + (uuid?.toString() ?: "uuid is null") + ", " + dumpCharacteristic(characteristic)
    }

    fun dumpCharacteristic(characteristic: BluetoothGattCharacteristic?): String {
        var output = ""
        if (characteristic != null) {
            output += characteristic.uuid.toString()
            val characteristicValue = characteristic.value

            output += if (characteristicValue != null) {
                ", characteristic value " + byteArrayToHexString(characteristicValue)
            } else {
                ", characteristic value is null"
            }
        } else {
            // Even a null characteristic yields a leading comma, so dumpCharacteristicUUID gives
            // text such as "uuid, , characteristic is null".
            output += ", characteristic is null"
        }
        return output
    }

    /**
     * Returns the hexadecimal encoding of bytes, two lowercase digits per byte.
     * @param bytes are the bytes to turn into a string of hex digits
     * @param addSpaces set to `true` to add a space after each byte.
     */
    private fun bytesToHex(bytes: ByteArray, addSpaces: Boolean): String {
        val sb = StringBuilder()
        val space = if (addSpaces) " " else ""
        for (b in bytes) {
            sb.append(String.format("%02x", b))
            sb.append(space)
        }
        return sb.toString()
    }

    /**
     * Keeps only the low 8 bits, so 300 becomes 44.
     */
    fun intTo1Bytes(value: Int) = byteArrayOf(
        (value shr 0).toByte(),
    )

    /**
     * Little-endian, low byte first: 0x1234 gives [0x34, 0x12].
     */
    fun intTo2Bytes(value: Int) = byteArrayOf(
        (value shr 0).toByte(),
        (value shr 8).toByte(),
    )

    /**
     * Big-endian, unlike intTo2Bytes: 0x01020304 gives [1, 2, 3, 4].
     */
    fun intTo4Bytes(value: Int) = byteArrayOf(
        (value shr 24).toByte(),
        (value shr 16).toByte(),
        (value shr 8).toByte(),
        (value shr 0).toByte(),
    )
}
