// Stand-in for the player library's seek-time callback.
package seek

interface TimeConverter {
    fun targetTime(timeUs: Long): Long
}
