package app.coroutines

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

class PreferencesPlugin(val context: Context, val valueCodec: ValueCodec = ValueCodec()) {

    /** Turns values into the stored text and back: doubles carry a prefix, the rest are stored as their text. */
    class ValueCodec {
        /**
         * Example: 0.5 is stored as "double:0.5", and "kiosk" as "kiosk". An Int 3 comes back as
         * the String "3", and null becomes the text "null".
         */
        fun encode(value: Any?): String = if (value is Double) DOUBLE_PREFIX + value else value.toString()

        fun decode(text: String): Any =
            if (text.startsWith(DOUBLE_PREFIX)) text.substring(DOUBLE_PREFIX.length).toDouble() else text
    }

    companion object {
        private const val DOUBLE_PREFIX = "double:"

        /** Stores each name/value pair of items with the plugin's codec and returns what it stored. */
        suspend fun saveItems(plugin: PreferencesPlugin, items: List<*>): Map<String, String> {
            // Each item must be a Pair with a String first, or the cast throws before anything is
            // written. A repeated name keeps its last value.
            val stored = items.associate { (it as Pair<*, *>).first as String to plugin.valueCodec.encode(it.second) }
            // All pairs go in one edit, so they are written together.
            ConfigLoader.create(plugin.context).store.edit { preferences ->
                stored.forEach { (name, value) -> preferences[stringPreferencesKey(name)] = value }
            }
            return stored
        }
    }
}
