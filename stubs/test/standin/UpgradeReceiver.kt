// Stand-in for the headphones' side of a firmware / voice-prompt upgrade, for Robolectric (used by StandInHeadphones,
// never by the app): answers the upgrade packets of the app's vmupgrade UpgradeManager (vendor 1636; the answer is
// the payload of the acknowledgement, [status] + data, status 0 success / 1 refused):
//   0x0680 START  [size u32, SHA-256 32]  -> [0, bytes of this image already held u32] (another image starts afresh)
//   0x0681 DATA   [offset u32, bytes]     -> [0, next offset u32] (bytes must follow on)
//   0x0682 VERIFY []                      -> [0] when size and SHA-256 match what START announced
//   0x0683 COMMIT []                      -> [0] and installs: reads the first line of the image,
//                                             "RHAFW <prod> <version>" (firmware) or "RHAVP <prod> <version> <lang>"
//                                             (voice prompts), and reports the new version or language index
//   0x0684 ABORT  []                      -> [0], the partial image is dropped
// The image is kept across disconnections, so a resumed upload goes on where it stopped.
package standin

import com.taltetix.rhaconnect.activities.settings.voiceprompts.VoicePromptLanguage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.MessageDigest

class UpgradeReceiver(
    /** The product name the image's header must carry (RhaDeviceType.prodName, e.g. "truecontrol"); null: any. */
    private val productName: String?,
    /** Called on COMMIT of a firmware image with its version, e.g. "02.01.00.00". */
    private val onFirmware: (String) -> Unit,
    /** Called on COMMIT of a voice-prompt image with its VoicePromptLanguage value (0 English ... 8 Spanish). */
    private val onLanguage: (Int) -> Unit
) {
    private var size = -1
    private var hash = ByteArray(0)
    private val image = ByteArrayOutputStream()

    /** A command (e.g. COMMAND_VERIFY) that is refused, to take the app down its error path. */
    var refuse: Int? = null

    /** Bytes of the current image received so far. */
    val receivedBytes: Int get() = image.size()

    /** How many images were installed. */
    var commits = 0
        private set

    /** The acknowledgement payload for an upgrade command, or null when the command is not one. */
    fun onCommand(command: Int, payload: ByteArray): ByteArray? {
        if (command !in COMMAND_START..COMMAND_ABORT) return null
        if (command == refuse) return REFUSED
        return when (command) {
            COMMAND_START -> {
                if (payload.size != 4 + 32) return REFUSED
                val newSize = ByteBuffer.wrap(payload, 0, 4).int
                val newHash = payload.copyOfRange(4, payload.size)
                if (newSize != size || !newHash.contentEquals(hash)) {
                    size = newSize
                    hash = newHash
                    image.reset()
                }
                ok(image.size())
            }
            COMMAND_DATA -> {
                if (size < 0 || payload.size < 4) return REFUSED
                val offset = ByteBuffer.wrap(payload, 0, 4).int
                if (offset != image.size() || offset + payload.size - 4 > size) return REFUSED
                image.write(payload, 4, payload.size - 4)
                ok(image.size())
            }
            COMMAND_VERIFY -> if (isComplete()) OK else REFUSED
            COMMAND_COMMIT -> if (install()) OK else REFUSED
            else -> {
                size = -1
                hash = ByteArray(0)
                image.reset()
                OK
            }
        }
    }

    private fun isComplete(): Boolean = size >= 0 && image.size() == size &&
        MessageDigest.getInstance("SHA-256").digest(image.toByteArray()).contentEquals(hash)

    private fun install(): Boolean {
        if (!isComplete()) return false
        val bytes = image.toByteArray()
        val end = bytes.indexOf('\n'.code.toByte())
        if (end <= 0) return false
        val header = String(bytes, 0, end, Charsets.US_ASCII).split(" ")
        if (header.size < 3 || (productName != null && header[1] != productName)) return false
        when {
            header[0] == "RHAFW" && header.size == 3 -> onFirmware(header[2])
            header[0] == "RHAVP" && header.size == 4 ->
                onLanguage(VoicePromptLanguage.values.find { it.name.equals(header[3], true) }?.value ?: return false)
            else -> return false
        }
        commits++
        return true
    }

    private fun ok(offset: Int) = byteArrayOf(0) + ByteBuffer.allocate(4).putInt(offset).array()

    companion object {
        const val COMMAND_START = 0x0680
        const val COMMAND_DATA = 0x0681
        const val COMMAND_VERIFY = 0x0682
        const val COMMAND_COMMIT = 0x0683
        const val COMMAND_ABORT = 0x0684
        private val OK = byteArrayOf(0)
        private val REFUSED = byteArrayOf(1)
    }
}
