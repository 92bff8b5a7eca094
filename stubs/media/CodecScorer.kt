// Stand-in for the player library's codec ranking callback.
package media

interface CodecScorer {
    fun score(value: Any?): Int
}
