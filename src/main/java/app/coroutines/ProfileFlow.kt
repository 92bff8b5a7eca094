package app.coroutines

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.take
import prefs.SourceItem
import prefs.SourceSnapshot

/** The Double stored under key in each snapshot of source, at most limit values. */
class ProfileFlow(
    private val source: Flow<SourceSnapshot>,
    private val key: SourceItem,
    private val plugin: PreferencesPlugin,
    private val limit: Int
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) =
        source.take(limit).collect(FlowStage(collector, key, plugin))
}
