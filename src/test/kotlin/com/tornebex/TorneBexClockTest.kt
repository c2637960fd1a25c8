/*
 * Builds TorneBexClock over lambdas that read mutable fields, so a test steers the monotonic
 * nanos, system milliseconds, fetch result and boot reading between calls. advance moves these
 * clocks by separate amounts, so a test can make the system clock drift from monotonic time. The
 * in-memory store shows the saved sync string and accepts stale or malformed values. The final
 * tests check the helpers that estimate server time at receipt and the cancellation rule of
 * withFallback.
 */
package com.tornebex

import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The clock through its test wiring: fake monotonic, system and boot clocks, fetch and store. */
class TorneBexClockTest {
    private var nanos = 0L
    private var systemMs = 1_000_000L
    private var fetch: suspend () -> Long = { 5_000_000L }
    /**
     * Nullable so a test can take the boot reading away.
     */
    private var boot: BootReading? = BootReading("boot-a", 60_000L)
    private val store = object : SyncStore {
        var value: String? = null
        override fun load() = value
        override fun save(value: String) { this.value = value }
    }

    /**
     * Each call makes a fresh clock over the same fields and store, so a later clock sees what an
     * earlier one saved.
     */
    private fun clock() = TorneBexClock(
        { nanos }, { Instant.fromEpochMilliseconds(systemMs) }, { fetch() }, { boot }, store)

    private fun TorneBexClock.ms() = now().toEpochMilliseconds()

    /** Moves the monotonic, system and boot clocks on by the given milliseconds. */
    private fun advance(monotonicMs: Long, systemMs: Long, bootMs: Long = monotonicMs) {
        nanos += monotonicMs * 1_000_000
        this.systemMs += systemMs
        // Keeps the boot id and moves only the elapsed time; a null reading stays null.
        boot = boot?.let { BootReading(it.bootId, it.sinceBootMs + bootMs) }
    }

    @Test
    fun `system clock before a good sync, trusted time kept after a failed one`() = runBlocking {
        val clock = clock()
        assertEquals(systemMs, clock.ms())
        assertEquals(TimeSource.SYSTEM_FALLBACK, clock.timeSource())
        fetch = { error("offline") }
        assertFalse(clock.sync())
        assertEquals(TimeSource.SYSTEM_FALLBACK, clock.timeSource())
        fetch = { 5_000_000L }
        assertTrue(clock.sync())
        fetch = { error("offline") }
        advance(1_000, 1_000)
        assertFalse(clock.sync())
        assertEquals(TimeSource.TRUSTED, clock.timeSource())
        // The trusted 5_000_000 plus one second of monotonic time, although the later sync failed.
        assertEquals(5_001_000L, clock.ms())
    }

    @Test
    fun `cancellation of the fetch is rethrown`() {
        fetch = { throw CancellationException("cancelled") }
        // Cancellation must leave sync as an exception, not as a false result.
        assertThrows(CancellationException::class.java) { runBlocking { clock().sync() } }
    }

    @Test
    fun `setting the system clock does not move the synced time`() = runBlocking {
        val clock = clock()
        clock.sync()
        advance(10_000, 12_000)
        // Follows monotonic time: 5_000_000 + 10_000, although the system clock moved 12 s.
        assertEquals(5_010_000L, clock.ms())
        // Setting the system clock back an hour still adds only 10 s of monotonic time.
        advance(10_000, -3_600_000)
        assertEquals(5_020_000L, clock.ms())
        assertEquals(TimeSource.TRUSTED, clock.timeSource())
    }

    @Test
    fun `a system clock that ran ahead past the floor re-anchors on the boot clock`() = runBlocking {
        val clock = clock()
        clock.sync()
        advance(10_000, 12_100, bootMs = 12_100)
        // Monotonic time moved 10_000 but system and boot clocks 12_100; the result follows the
        // boot clock, 5_000_000 + 12_100.
        assertEquals(5_012_100L, clock.ms())
        advance(1_000, 1_000)
        // Later time counts on from the new anchor: 5_012_100 + 1_000.
        assertEquals(5_013_100L, clock.ms())
    }

    @Test
    fun `with no provable boot session a clock that ran ahead falls back to the system clock`() = runBlocking {
        // Two ways to lose the session: no reading, or a since-boot value below the 60_000
        // recorded at sync.
        for (lost in listOf<() -> Unit>({ boot = null }, { boot = BootReading("boot-a", 1L) })) {
            // Reset each round because the first case leaves boot null.
            boot = BootReading("boot-a", 60_000L)
            val clock = clock()
            clock.sync()
            advance(10_000, 100_000)
            lost()
            assertEquals(systemMs, clock.ms())
            assertEquals(TimeSource.SYSTEM_FALLBACK, clock.timeSource())
        }
    }

    @Test
    fun `a sync is restored within its boot session`() = runBlocking {
        clock().sync()
        // Boot id, trusted epoch ms and since-boot ms at sync, joined by |.
        assertEquals("boot-a|5000000|60000", store.value)
        advance(0, 0, bootMs = 30_000)
        val restored = clock()
        assertEquals(TimeSource.TRUSTED, restored.timeSource())
        // The saved 5_000_000 plus the 30_000 ms the boot clock moved since.
        assertEquals(5_030_000L, restored.ms())
    }

    @Test
    fun `a saved sync from another boot, a boot clock gone back or a bad value is ignored`() {
        // In turn: another boot id, a saved since-boot 90_000 above the current 60_000, a missing
        // field, a non-numeric time.
        for (saved in listOf("boot-b|5000000|60000", "boot-a|5000000|90000", "boot-a|5000000", "boot-a|x|60000")) {
            store.value = saved
            assertEquals(TimeSource.SYSTEM_FALLBACK, clock().timeSource(), saved)
        }
    }

    @Test
    fun `a sync without a boot reading saves nothing`() = runBlocking {
        boot = null
        assertTrue(clock().sync())
        assertNull(store.value)
    }

    @Test
    fun `server time at receipt`() {
        // Server held the request 10 ms, so 80 ms was network; half, 40, is added to transmit
        // 1_000.
        assertEquals(1_040L, ntpTimeAtReceiptMs(serverReceiveMs = 990, serverTransmitMs = 1_000, roundTripMs = 90))
        // Server time of 100 ms exceeds the 50 ms round trip, so nothing is added.
        assertEquals(1_000L, ntpTimeAtReceiptMs(serverReceiveMs = 900, serverTransmitMs = 1_000, roundTripMs = 50))
        // 10_000 + 500 + half of the 100 ms round trip.
        assertEquals(10_550L, dateHeaderTimeAtReceiptMs(dateHeaderMs = 10_000, roundTripMs = 100))
    }

    @Test
    fun `withFallback falls back on failure but not on cancellation`() = runBlocking {
        assertEquals(2, withFallback({ error("down") }, { 2 }))
        assertThrows(CancellationException::class.java) {
            runBlocking { withFallback({ throw CancellationException("cancelled") }, { 2 }) }
        }
        // Makes runBlocking return Unit instead of the caught exception, so the test method
        // returns void as JUnit requires.
        Unit
    }
}
