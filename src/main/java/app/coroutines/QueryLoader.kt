/*
 * Reads the first value of a Query over the preference store's data for the string key named name.
 * That value, or null when the flow ends empty, goes into target, and Unit is returned.
 */
package app.coroutines

import androidx.datastore.preferences.core.stringPreferencesKey
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull

class QueryLoader(
    private val name: String,
    private val config: PreferencesPlugin,
    private val target: Ref.ObjectRef<Any?>
) {
    suspend operator fun invoke(scope: CoroutineScope): Any {
        val item = stringPreferencesKey(name)
        val source = ConfigLoader.create(config.context).store.data
        target.element = Query(source, item, 1).firstOrNull()
        return Unit
    }
}
