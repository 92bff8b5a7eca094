/*
 * Adapts upstream values for three flow operators chosen by kind: decoding a stored preference
 * into a Double, dropping values while a predicate holds, and emitting into a collector under
 * another coroutine context. The suppressed visibility checks let it call the kotlinx internals
 * withContextUndispatched and threadContextElements.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import androidx.datastore.preferences.core.Preferences
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements

/**
 * source, downstream and extra mean different things for each kind, as the constructors set them;
 * the primary constructor is private, so only those three layouts can exist.
 */
class FlowStage private constructor(
    private val kind: Int,
    private val source: Any?,
    private val downstream: Any?,
    private val extra: Any?
) : FlowCollector<Any?> {

    // Skips values while the predicate holds, then passes the first failing value and all later ones.
    constructor(
        matched: Ref.BooleanRef,
        downstream: FlowCollector<Any?>,
        predicate: suspend (Any?) -> Boolean
    ) : this(1, matched, downstream, predicate)

    // Emits the decoded value stored under the key.
    constructor(
        downstream: FlowCollector<Any?>,
        key: Preferences.Key<String>,
        plugin: PreferencesPlugin
    ) : this(0, key, downstream, plugin)

    // Emits into the collector while running in the given context.
    constructor(
        collector: FlowCollector<Any?>,
        context: CoroutineContext
    ) : this(2, threadContextElements(context), context, emitter(collector))

    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (kind) {
            // Reads the string under the key from the preferences snapshot, decodes it with the
            // plugin's valueCodec and forwards the result as a Double or null.
            0 -> {
                val decoded = ConfigLoader.decode(
                    (value as Preferences).get(source as Preferences.Key<String>),
                    (extra as PreferencesPlugin).valueCodec
                ) as Double?
                (downstream as FlowCollector<Any?>).emit(decoded)
            }
            // matched comes from the caller and only ever flips to true; for predicate x < 3 and
            // values 1, 2, 5, 1, the stage forwards 5 and then 1.
            1 -> {
                val matched = source as Ref.BooleanRef
                val collector = downstream as FlowCollector<Any?>
                if (matched.element) {
                    collector.emit(value)
                    return
                }
                if (!(extra as suspend (Any?) -> Boolean)(value)) {
                    matched.element = true
                    collector.emit(value)
                }
            }
            else -> withContextUndispatched(
                downstream as CoroutineContext,
                value,
                source as Any,
                extra as suspend (Any?) -> Unit
            )
        }
    }

    companion object {
        /**
         * Wraps the collector as a suspend lambda for the context-switching branch; the thread
         * context elements for that branch are computed once, in the constructor.
         */
        private fun emitter(collector: FlowCollector<Any?>): suspend (Any?) -> Unit = { collector.emit(it) }
    }
}
