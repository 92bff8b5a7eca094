// Stand-in for the Flutter engine's messenger: holds each channel's handler and delivers the calls
// that the app's Dart side would send.
package io.flutter.plugin.common

class BinaryMessenger {

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /**
     * Handlers can't be removed here; Flutter's messenger removes one on null.
     */
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler) {
        handlers[channel] = handler
    }

    /** Sends call to the named channel; a channel with no handler answers not implemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        val handler = handlers[channel]
        if (handler == null) result.notImplemented() else handler.onMethodCall(call, result)
    }
}
