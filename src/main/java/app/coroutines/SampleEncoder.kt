/*
 * Serializes cues so that DataInputStream reads them back with readLong, readInt and one readUTF
 * per cue; writeUTF rejects any cue whose encoded text exceeds 65535 bytes.
 */
package app.coroutines

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

object SampleEncoder {
    /** The cues' duration, their count, then each cue's text. */
    fun encode(cues: List<CharSequence>, durationUs: Long): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.writeLong(durationUs)
            out.writeInt(cues.size)
            cues.forEach { out.writeUTF(it.toString()) }
        }
        return bytes.toByteArray()
    }
}
