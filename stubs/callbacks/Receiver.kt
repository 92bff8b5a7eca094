// Stand-in for the player library's value callback (a Consumer).
package callbacks

interface Receiver {
    fun accept(value: Any?)
}
