package app.coroutines

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take

/** The value stored under key in each snapshot of source, at most limit values. */
class Query(
    private val source: Flow<Preferences>,
    private val key: Preferences.Key<String>,
    private val limit: Int
) : Flow<Any?> {
    /**
     * A key that is absent emits null rather than being skipped. The limit must be above zero.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) =
        source.take(limit).map { it.get(key) }.collect(collector)
}
