package app.coroutines

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.take
import prefs.SourceItem
import prefs.SourceSnapshot

/** The value stored under key in each snapshot of source, at most limit values. */
class Query(
    private val source: Flow<SourceSnapshot>,
    private val key: SourceItem,
    private val limit: Int
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) =
        source.take(limit).map { it.get(key) }.collect(collector)
}
