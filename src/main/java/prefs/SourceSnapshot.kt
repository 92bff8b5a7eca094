package prefs

/** What is stored at one moment. */
class SourceSnapshot(private val values: Map<String, String>) {
    /** The value stored under key, or null. */
    fun get(key: SourceItem): String? = values[key.name]
}
