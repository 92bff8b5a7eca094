package prefs

/** The key of one stored value. */
data class SourceItem(val name: String)
