// Stand-in for the player library's audio stream description.
package seek

class StreamInfo(val sampleRate: Int, val totalSamples: Long)
