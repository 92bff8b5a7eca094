/*
 * Saves name/value pairs through ListSaver and reads them back through a freshly created
 * ConfigLoader, QueryLoader and ProfileLoader, all on the same preferences file under the app's
 * files directory. It then checks FlowStage's dropping and context behaviour on small flows.
 */
package app.coroutines

import androidx.datastore.preferences.core.stringPreferencesKey
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val plugin = PreferencesPlugin(RuntimeEnvironment.getApplication())

    @Test
    fun savedPairsAreThereForANewLoader() = runBlocking {
        ListSaver(plugin, listOf("name" to "kiosk", "volume" to 0.5))(this)
        val snapshot = ConfigLoader.create(plugin.context).store.data.first()
        assertEquals("kiosk", snapshot.get(stringPreferencesKey("name")))
        // volume is stored as prefixed text, and decode turns it back into the Double 0.5, while
        // name comes back as the plain string.
        assertEquals(0.5, ConfigLoader.decode(snapshot.get(stringPreferencesKey("volume")), plugin.valueCodec))
    }

    @Test
    fun queryLoaderReadsTheStoredValue() = runBlocking {
        ListSaver(plugin, listOf("name" to "kiosk"))(this)
        val target = Ref.ObjectRef<Any?>()
        QueryLoader("name", plugin, target)(this)
        assertEquals("kiosk", target.element)
        // target still holds kiosk here, so the null below shows that a missing key overwrites it.
        QueryLoader("never_saved", plugin, target)(this)
        assertNull(target.element)
    }

    @Test
    fun profileLoaderReadsTheStoredNumber() = runBlocking {
        ListSaver(plugin, listOf("brightness" to 0.75))(this)
        val target = Ref.ObjectRef<Any?>()
        ProfileLoader("brightness", plugin, target)(this)
        // The stored text comes back as a Double, not a string.
        assertEquals(0.75, target.element)
        ProfileLoader("never_saved", plugin, target)(this)
        assertNull(target.element)
    }

    @Test
    fun flowStageDropsTheLeadingValuesWhileThePredicateHolds() = runBlocking {
        val passed = ArrayList<Any?>()
        // 1 and 2 are below 3 and are dropped; 5 fails the predicate and ends dropping, so the
        // last 1 passes even though it is below 3.
        flowOf(1, 2, 5, 1).collect(FlowStage(Ref.BooleanRef(), FlowCollector { passed += it }) { (it as Int) < 3 })
        assertEquals(listOf(5, 1), passed)
    }

    @Test
    fun flowStageEmitsInsideTheGivenContext() = runBlocking {
        var name: String? = null
        flowOf(1).collect(FlowStage(FlowCollector { name = currentCoroutineContext()[CoroutineName]?.name },
            coroutineContext + CoroutineName("stage")))
        assertEquals("stage", name)
    }
}
