package com.tornebex

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * An [kotlin.time.Clock] backed by an authoritative NTP/HTTPS reading.
 *
 * Once [sync] has succeeded, [now] is derived from the device's monotonic
 * clock, which cannot be moved by changing the system clock. When the system
 * wall clock runs ahead of the elapsed monotonic time, the trusted time is
 * re-anchored on the boot clock.
 *
 * After every sync that has a boot reading, the trusted time is also
 * persisted, tagged with the boot-session id, so a fresh instance keeps
 * answering authoritatively after a process restart within the same boot
 * session.
 *
 * Before the first sync [now] falls back to the system clock (reported as
 * [TimeSource.SYSTEM_FALLBACK] by [timeSource]).
 */
class TorneBexClock /** Test wiring — production uses the default constructor. */
internal constructor(
        /**
         * Monotonic timer ([System.nanoTime] in production). Must not jump on NTP or
         * manual changes.
         */
        private val monotonicNanos: () -> Long,
        /** Plain wall clock, used for the fallback before the first sync. */
        private val systemNow: () -> Instant,
        /** Fetches the authoritative time (epoch milliseconds, injectable). */
        private val fetchTimeMs: suspend () -> Long,
        /**
         * Boot-session reading (boot-session id and time since boot). Null if the
         * platform does not offer one.
         */
        private val bootClock: () -> BootReading?,
        /**
         * Sync persistence. A saved sync is used only as long as its boot-session id is
         * still current.
         */
        private val store: SyncStore?
) : Clock {

    /**
     * @param trustedEpochMs Trusted epoch milliseconds at the time of synchronization.
     * @param monotonicAtSyncNanos Monotonic clock reading (in nanoseconds) at the time of synchronization.
     * @param systemAtSyncMs System wall clock reading (in epoch milliseconds) at the time of synchronization.
     * @param sinceBootAtSyncMs Time elapsed since system boot (in milliseconds) at the time of synchronization.
     */
    private class SyncState(
            val trustedEpochMs: Long,
            val monotonicAtSyncNanos: Long,
            val systemAtSyncMs: Long,
            val sinceBootAtSyncMs: Long?
    )

    // Reference to the current synchronization state.
    // Initialized on creation by restoring data from persistence (if available).
    @Volatile private var state: SyncState? = null

    init {
        state = restore()
    }

    // Public secondary constructor for production use.
    constructor() :
            this(
                    { System.nanoTime() },
                    Clock.System::now,
                    suspend { withFallback(::queryNtpServer, ::fetchHttpsDateTimeMs) },
                    ::readBootClock,
                    PreferencesSyncStore
            )

    override fun now(): Instant {
        val trusted = trustedMillis()
        return trusted?.let { Instant.fromEpochMilliseconds(it) } ?: systemNow()
    }

    suspend fun sync(): Boolean {
        return try {
            // Record the monotonic time right after the fetch
            val utcFetched = fetchTimeMs()
            val fetchedAtNanos = monotonicNanos()
            // The persistence write runs on the IO dispatcher to avoid blocking the
            // calling thread.
            withContext(Dispatchers.IO) {
                val reading = bootClock()
                // Adjust for the time elapsed since the fetch
                val roundTripMs = (monotonicNanos() - fetchedAtNanos) / 1_000_000
                applySync(utcFetched + roundTripMs, reading)
            }
            true
        } catch (e: CancellationException) {
            // Re-throw cancellation to allow coroutines to cancel properly.
            throw e
        } catch (e: Exception) {
            // The fetch failed; the last trusted value (if any) stays valid.
            false
        }
    }

    // Synchronous core of sync: anchors the trusted time and persists it.
    internal fun applySync(ntpTimeMs: Long, reading: BootReading?) {
        state = anchor(ntpTimeMs, reading?.sinceBootMs)
        // Persist only with a boot reading, so the sync can be restored within
        // the same boot session.
        reading?.let {
            store?.save("${it.bootId}|$ntpTimeMs|${it.sinceBootMs}")
        }
    }

    fun timeSource(): TimeSource =
            if (trustedMillis() != null) TimeSource.TRUSTED else TimeSource.SYSTEM_FALLBACK

    private fun anchor(trustedEpochMs: Long, sinceBootMs: Long?) =
            SyncState(
                    trustedEpochMs,
                    monotonicNanos(),
                    systemNow().toEpochMilliseconds(),
                    sinceBootMs
            )

    // Restores a previous sync from persistence, valid only within its boot session.
    private fun restore(): SyncState? {
        val saved = store?.load() ?: return null
        val parts = saved.split('|')
        if (parts.size != 3) return null

        val trustedEpochMs = parts[1].toLongOrNull() ?: return null
        val savedSinceBootMs = parts[2].toLongOrNull() ?: return null
        val current = bootClock() ?: return null

        // Same boot session and the boot clock has not gone backwards since.
        if (current.bootId != parts[0] || current.sinceBootMs < savedSinceBootMs) return null
        return anchor(
                trustedEpochMs + (current.sinceBootMs - savedSinceBootMs),
                current.sinceBootMs
        )
    }

    private fun reanchor(s: SyncState): SyncState? {
        val sinceBootAtSync = s.sinceBootAtSyncMs ?: return null
        val reading = bootClock()
        if (reading == null || reading.sinceBootMs < sinceBootAtSync) {
            // Session no longer provable: drop the boot-clock anchor.
            state = SyncState(s.trustedEpochMs, s.monotonicAtSyncNanos, s.systemAtSyncMs, null)
            return null
        }
        return anchor(s.trustedEpochMs + (reading.sinceBootMs - sinceBootAtSync), reading.sinceBootMs)
                .also { state = it }
    }

    private fun trustedMillis(): Long? {
        val s = state ?: return null
        val elapsedMs = (monotonicNanos() - s.monotonicAtSyncNanos) / 1_000_000
        val systemElapsedMs = systemNow().toEpochMilliseconds() - s.systemAtSyncMs
        return if (systemClockRanAhead(elapsedMs, systemElapsedMs)) {
            // The system wall clock ran ahead of the monotonic clock — re-anchor
            // on the boot clock.
            reanchor(s)?.trustedEpochMs
        } else {
            s.trustedEpochMs + elapsedMs
        }
    }
}
