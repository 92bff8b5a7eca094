/*
 * A suspend wrapper that ignores its scope and delegates saving items to
 * PreferencesPlugin.saveItems.
 */
package app.coroutines

import kotlinx.coroutines.CoroutineScope

class ListSaver(
    private val config: PreferencesPlugin,
    private val items: List<*>
) {
    suspend operator fun invoke(scope: CoroutineScope): Any? = PreferencesPlugin.saveItems(config, items)
}
