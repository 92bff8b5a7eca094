// Stand-in for the player library's description of one decoder.
package media

import player.TrackFormat

/** A decoder for mimeType that declares the sample MIME types it can take. */
class CodecInfo(val mimeType: String, private val supportedMimeTypes: Set<String>) {

    /** Whether the codec declares the format's type. */
    fun isFormatSupported(format: TrackFormat, fallback: Boolean): Boolean = format.sampleMimeType in supportedMimeTypes
}
