package com.tornebex

import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.net.ntp.NTPUDPClient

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
        // This must stay below the declaration of state; otherwise the "= null" initializer would
        // run afterwards and overwrite the restored sync.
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
        return trustedMillis()?.let { Instant.fromEpochMilliseconds(it) } ?: systemNow()
    }

    suspend fun sync(): Boolean {
        return try {
            // Record the monotonic time right after the fetch
            val utcFetched = fetchTimeMs()
            // This is read before the dispatcher switch and the boot-clock read (sysctl may take
            // up to SYSCTL_TIMEOUT_SECS), so that time is added back below.
            val fetchedAtNanos = monotonicNanos()
            // The persistence write runs on the IO dispatcher to avoid blocking the
            // calling thread.
            withContext(Dispatchers.IO) {
                val reading = bootClock()
                // Adjust for the time elapsed since the fetch
                val sinceFetchMs = (monotonicNanos() - fetchedAtNanos) / 1_000_000
                applySync(utcFetched + sinceFetchMs, reading)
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
    internal fun applySync(trustedEpochMs: Long, reading: BootReading?) {
        // The monotonic and wall anchors are taken now, matching the adjusted trusted time.
        state = anchor(trustedEpochMs, reading?.sinceBootMs)
        // Persist only with a boot reading, so the sync can be restored within
        // the same boot session.
        reading?.let {
            store?.save("${it.bootId}|$trustedEpochMs|${it.sinceBootMs}")
        }
    }

    // trustedMillis may re-anchor, so this call can update state.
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
        // The format is "bootId|trustedEpochMs|sinceBootMs", as written by applySync; any other
        // number of fields discards the saved sync.
        if (parts.size != 3) return null

        val trustedEpochMs = parts[1].toLongOrNull() ?: return null
        val savedSinceBootMs = parts[2].toLongOrNull() ?: return null
        val current = bootClock() ?: return null

        // Same boot session and the boot clock has not gone backwards since.
        if (current.bootId != parts[0] || current.sinceBootMs < savedSinceBootMs) return null
        // The saved time is advanced by the uptime since saving. Example: "id|1_000_000|50_000"
        // read at 80_000 ms since boot gives 1_030_000 ms.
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
        // The boot clock supplies the elapsed time here. Example: trusted 1_000_000 ms anchored at
        // 50_000 ms since boot, now 80_000 ms since boot, gives 1_030_000 ms, with fresh monotonic
        // and wall readings.
        return anchor(s.trustedEpochMs + (reading.sinceBootMs - sinceBootAtSync), reading.sinceBootMs)
                .also { state = it }
    }

    private fun trustedMillis(): Long? {
        val s = state ?: return null
        // Integer division truncates toward zero, so 1_999_999 ns since the anchor adds 1 ms, not
        // 2.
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

/**
 * Matches the leading `sec = N, usec = N` fields of the macOS `kern.boottime` output.
 * On the desktop JVM the boot reference is read from platform facilities:
 * sysctl for macOS, /proc for Linux.
 */
private val MAC_BOOT_TIME = Regex("sec = (\\d+), usec = (\\d+)")

/**
 * Upper bound on waiting for the `sysctl` process to exit; if it does not exit in time
 * or fails, no boot reading is produced.
 */
private const val SYSCTL_TIMEOUT_SECS = 2L
fun readBootClock(): BootReading? {
    // If os.name is absent this becomes empty, so no boot reading is produced.
    val os = System.getProperty("os.name").orEmpty().lowercase()
    return try {
        when {
            os.startsWith("mac") -> readMacBootClock()
            os.startsWith("linux") -> readLinuxBootClock()
            else -> null
        }
    } catch (e: Exception) {
        // A missing file, a failed process start or a parse error all produce no boot reading.
        null
    }
}

/**
 * macOS boot time plus the boot session ID live in the kernel, `sysctl` reads them:
 *   $ sysctl -n kern.boottime kern.bootsessionuuid
 * The first line starts with `{ sec = N, usec = N }` followed by a date, so only the
 * leading fields are parsed; the second line is the boot session UUID.
 * The result is the time elapsed since boot as the OS currently reports it.
 */
private fun readMacBootClock(): BootReading? {
    val process = ProcessBuilder("/usr/sbin/sysctl", "-n", "kern.boottime", "kern.bootsessionuuid").start()
    val lines = process.inputStream.bufferedReader().readLines()
    // readLines returns only when stdout closes, so the timeout bounds only the wait after the
    // output ends; exitValue runs only once waitFor has confirmed exit.
    if (!process.waitFor(SYSCTL_TIMEOUT_SECS, TimeUnit.SECONDS) || process.exitValue() != 0) return null

    val boot = MAC_BOOT_TIME.find(lines.getOrElse(0) { "" }) ?: return null
    val bootId = lines.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // Example: sec = 1_700_000_000 and usec = 250_000 give 1_700_000_000_250 ms.
    val bootMillis = boot.groupValues[1].toLong() * 1000 + boot.groupValues[2].toLong() / 1000
    return BootReading(bootId, System.currentTimeMillis() - bootMillis)
}

/**
 * Linux exposes the boot-session ID and the uptime directly through procfs:
 *   /proc/sys/kernel/random/boot_id holds the boot ID,
 *   /proc/uptime starts with the uptime in seconds, followed by a space.
 */
private fun readLinuxBootClock(): BootReading? {
    val bootId = File("/proc/sys/kernel/random/boot_id").readText().trim().takeIf { it.isNotEmpty() } ?: return null
    // Example: "12345.67 54321.00" gives 12_345_670 ms; malformed text throws and is caught in
    // readBootClock.
    val uptime = File("/proc/uptime").readText().substringBefore(' ').toDouble()
    return BootReading(bootId, (uptime * 1000).toLong())
}

// Bounded timeout so a slow or filtered NTP path cannot hang the query.
private val NTP_TIMEOUT = Duration.ofSeconds(5)
suspend fun queryNtpServer(): Long = withContext(Dispatchers.IO) {
    val host = InetAddress.getByName("pool.ntp.org")
    val client = NTPUDPClient()
    try {
        // The timeout must be set before open so that the socket is created with it.
        client.setDefaultTimeout(NTP_TIMEOUT)
        client.open()
        // one timed exchange: the round trip, minus the receive→transmit
        // processing span the packet carries, yields the server time at receipt
        val t0 = System.nanoTime()
        val response = client.getTime(host).message
        val rttMillis = (System.nanoTime() - t0) / 1_000_000
        ntpTimeAtReceiptMs(
            serverReceiveMs = response.receiveTimeStamp.time,
            serverTransmitMs = response.transmitTimeStamp.time,
            roundTripMs = rttMillis,
        )
    } finally {
        // This runs even when getTime times out, and the exception still reaches the caller.
        client.close()
    }
}

// Server transmit time plus half of the network round trip (excluding server processing), never negative.
fun ntpTimeAtReceiptMs(serverReceiveMs: Long, serverTransmitMs: Long, roundTripMs: Long): Long {
    val serverProcessingMs = serverTransmitMs - serverReceiveMs
    // Example: receive 1000, transmit 1010, round trip 50 gives processing 10 and one-way 20, so
    // the result is 1030. The floor at zero covers processing longer than the measured round trip.
    val oneWayMs = ((roundTripMs - serverProcessingMs) / 2).coerceAtLeast(0L)
    return serverTransmitMs + oneWayMs
}
