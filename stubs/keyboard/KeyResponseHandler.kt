// Stand-in for Flutter's key event response handler; its caller hands in the implementation.
package keyboard

interface KeyResponseHandler {
    fun onResponse(handled: Boolean)
}
