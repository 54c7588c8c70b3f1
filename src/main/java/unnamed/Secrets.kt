/*
 * Holds three strings, each built once when the object initialises by passing a byte array and the
 * shared salt through decode.
 */
package unnamed

import java.net.URLEncoder
import kotlin.experimental.xor

// Credentials are stored XOR-obfuscated with a salt and decoded on first access.
object Secrets {
    private val salt = byteArrayOf(
        0x00.toByte()
    )

    fun decode(encoded: ByteArray, cipher: ByteArray): String {
        var cipherPos = 0

        val clearData: MutableList<Byte> = ArrayList()
        for (encodedByte in encoded) {
            // Cipher bytes repeat cyclically, so byte i uses cipher[i % cipher.size]; an empty
            // cipher makes the modulo throw ArithmeticException.
            val cipherByte = encodedByte.xor(cipher[cipherPos % cipher.size])
            clearData += cipherByte
            cipherPos++
        }
        val clearDecoded = clearData.toByteArray()
        // The result is URL-encoded, so spaces become '+' and reserved characters become %XX
        // escapes.
        return URLEncoder.encode(String(clearDecoded), "UTF-8")
    }

    var awsAccessKey: String? = decode(
        byteArrayOf(
            0x00.toByte()
        ),
        salt
    )

    var awsAccessSecretKey: String? = decode(
        byteArrayOf(
            0x00.toByte()
        ),
        salt
    )

    var logZipPassword: String? = decode(
        byteArrayOf(
            0x00.toByte()
        ),
        salt
    )
}
