package app.coroutines

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.take

/** The Double stored under key in each snapshot of source, at most limit values. */
class ProfileFlow(
    private val source: Flow<Preferences>,
    private val key: Preferences.Key<String>,
    private val plugin: PreferencesPlugin,
    private val limit: Int
) : Flow<Any?> {
    /**
     * take throws for a limit of zero or less, and it stops collecting source after limit
     * snapshots.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) =
        source.take(limit).collect(FlowStage(collector, key, plugin))
}
