// Stand-ins for the player library's subtitle values and its sample output.
package subtitle

import java.io.OutputStream

class TimedCues(val startTimeUs: Long, val cues: List<CharSequence>, val durationUs: Long)

class EncodedSample(val startTimeUs: Long, val data: ByteArray)

/** Keeps every sample and writes the written ones' bytes to output. */
class SubtitleOutput(val outputStartTimeUs: Long, private val output: OutputStream) {
    val samples = ArrayList<EncodedSample>()

    fun writeSample(sample: EncodedSample) {
        output.write(sample.data)
    }
}
