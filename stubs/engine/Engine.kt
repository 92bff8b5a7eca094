// Stand-ins for the player library's engine values.
package engine

import player.TrackInfo

class PlaybackSnapshot(val selection: Selection) {
    class Selection(val trackInfo: TrackInfo)
}

class DecoderCounts(val droppedBuffers: Int, val renderedBuffers: Int)

class SharedComponent
