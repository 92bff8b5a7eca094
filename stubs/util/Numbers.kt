// Stand-in for the player library's numeric helpers.
package util

object Numbers {
    /** value, held within min..max. */
    fun constrain(value: Long, min: Long, max: Long): Long = Math.max(min, Math.min(value, max))
}
