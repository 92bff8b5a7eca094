// Stand-ins for the player library's analytics: an event's context and a metrics collector.
package analytics

import player.PlaybackError

class EventContext

class MetricsCollector {
    var droppedFrames = 0L
    var playedFrames = 0L
    var pendingError: PlaybackError? = null
    var ioErrorType = 0
}
