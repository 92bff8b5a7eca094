package app.channel

/** An action applied to one listener. */
interface ListenerAction {
    /**
     * listener is untyped: an implementation may cast it and throw on a type it does not handle.
     */
    fun applyTo(listener: Any?)
}
