package com.tornebex

/** Persistence for the last synced value. */
interface SyncStore {
    /**
     * Null when no value is available; callers must handle its absence.
     */
    fun load(): String?
    fun save(value: String)
}
