// Stand-in for the player library's supplier callback.
package callbacks

interface Provider {
    fun get(): Any?
}
