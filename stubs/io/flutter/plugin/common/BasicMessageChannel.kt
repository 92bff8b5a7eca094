// Stand-in for Flutter's io.flutter.plugin.common.BasicMessageChannel: only its Reply callback.
package io.flutter.plugin.common

class BasicMessageChannel {

    interface Reply<T> {
        fun reply(reply: T)
    }
}
