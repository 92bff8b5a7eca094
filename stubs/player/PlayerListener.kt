// Stand-in for the player library's listener; the library's caller hands in the implementation.
package player

import text.Captions

interface PlayerListener {
    fun onTrackInfo(trackInfo: TrackInfo)
    fun onDeviceDetails(deviceDetails: DeviceDetails)
    fun onCaptions(captions: Captions)
    fun onPlaybackSettings(settings: PlaybackSettings)
    fun onCaptionList(captions: List<*>)
}
