package app.coroutines

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

class ConfigLoader private constructor(val store: DataStore<Preferences>) {

    companion object {
        /** DataStore allows one active instance per file, so each file's store is made once. */
        private val stores = HashMap<File, DataStore<Preferences>>()

        /**
         * Every call makes a new loader, but all share one store per file, so what one saves the
         * next reads.
         */
        fun create(context: Context): ConfigLoader {
            val file = File(context.filesDir, "datastore/preferences.preferences_pb")
            // Lookup and creation share one lock, so two threads asking for the same file get the
            // same store.
            return ConfigLoader(synchronized(stores) { stores.getOrPut(file) { PreferenceDataStoreFactory.create { file } } })
        }

        /** The stored value turned back with the codec; null stays null. */
        fun decode(value: Any?, codec: PreferencesPlugin.ValueCodec): Any? = value?.let { codec.decode(it as String) }
    }
}
