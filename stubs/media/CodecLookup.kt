// Stand-in for the player library's codec lookup.
package media

import player.TrackFormat

object CodecLookup {
    /** The MIME type of a codec that can also decode the format, or null when there is none. */
    fun alternativeMimeType(format: TrackFormat): String? = when (format.sampleMimeType) {
        "video/dolby-vision" -> "video/hevc"
        "audio/eac3-joc" -> "audio/eac3"
        else -> null
    }
}
