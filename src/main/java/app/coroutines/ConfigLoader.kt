package app.coroutines

import android.content.Context
import java.io.File
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import prefs.SourceSnapshot

class ConfigLoader private constructor(val store: Store) {

    /** The values, kept in one properties file. */
    class Store(private val file: File) {
        /** What is stored now. */
        fun data(): Flow<SourceSnapshot> = flow {
            val properties = withContext(Dispatchers.IO) { readProperties() }
            emit(SourceSnapshot(properties.stringPropertyNames().associateWith { properties.getProperty(it) }))
        }

        suspend fun put(values: Map<String, String>) = withContext(Dispatchers.IO) {
            synchronized(Store::class.java) {
                val properties = readProperties()
                properties.putAll(values)
                file.outputStream().use { properties.store(it, null) }
            }
        }

        private fun readProperties() = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }
    }

    companion object {
        fun create(context: Context) = ConfigLoader(Store(File(context.filesDir, "preferences.properties")))

        /** The stored value turned back with the codec; null stays null. */
        fun decode(value: Any?, codec: PreferencesPlugin.ValueCodec): Any? = value?.let { codec.decode(it as String) }
    }
}
