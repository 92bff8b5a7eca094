// Stand-in for the player library's cue renderer; the library's caller hands in the implementation.
package render

import subtitle.TimedCues

interface CueRenderer {
    fun onTimedCues(cues: TimedCues)
}
