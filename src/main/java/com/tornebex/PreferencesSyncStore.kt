package com.tornebex

import java.util.prefs.Preferences

/** Store backed by a JVM user preferences node. */
internal object PreferencesSyncStore : SyncStore {
    private fun node() = Preferences.userRoot().node("com/tornebex")

    /**
     * Any failure reading the backing store reads as null, the same as nothing saved.
     */
    override fun load(): String? = try {
        node().get("lastSync", null)
    } catch (e: Exception) {
        null
    }

    override fun save(value: String) {
        try {
            val prefs = node()
            prefs.put("lastSync", value)
            prefs.flush()
        } catch (e: Exception) {
            // Saving is best effort.
        }
    }
}
