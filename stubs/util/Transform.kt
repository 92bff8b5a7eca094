// Stand-in for the player library's function callback.
package util

interface Transform {
    fun apply(value: Any?): Any?
}
