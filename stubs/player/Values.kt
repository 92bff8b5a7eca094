// Stand-ins for the player library's values that its events carry.
package player

class TrackInfo

class DeviceDetails

class PlaybackSettings

class PlaybackError

class TrackFormat(val sampleMimeType: String?)
