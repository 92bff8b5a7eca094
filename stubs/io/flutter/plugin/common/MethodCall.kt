// Stand-in for Flutter's io.flutter.plugin.common.MethodCall: a method name and its arguments.
package io.flutter.plugin.common

/**
 * Non-map arguments give null here; Flutter's MethodCall throws ClassCastException.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {

    /** The argument under key when the arguments are a map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
