/*
 * Exercises the NTP query, the HTTPS Date fetch and the boot-clock reader, plus TorneBexClock
 * built with its defaults. Each time result must fall within a second of the machine clock. A
 * clock created after another clock's sync must report TRUSTED before syncing itself, so sync
 * state outlives the instance. The last test compares readBootClock with /proc, so it passes only
 * on Linux.
 */
package com.tornebex

import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The library as a caller uses it, against the stand-in time servers of stubs/start. */
class TimeServersTest {
    /**
     * Allows a second either way, because the result and the machine clock are read at different
     * moments.
     */
    private fun assertNearMachineClock(ms: Long) =
        assertTrue(abs(ms - System.currentTimeMillis()) < 1_000, "$ms is not within a second of the machine's clock")

    @Test
    fun `sync from NTP`() = runBlocking {
        assertNearMachineClock(queryNtpServer())
        val clock = TorneBexClock()
        assertTrue(clock.sync())
        assertEquals(TimeSource.TRUSTED, clock.timeSource())
        assertNearMachineClock(clock.now().toEpochMilliseconds())
    }

    @Test
    fun `HTTPS Date fallback when NTP fails`() = runBlocking {
        // The first lambda always fails, so the result can only come from the HTTPS Date fetch.
        assertNearMachineClock(withFallback({ error("NTP down") }, ::fetchHttpsDateTimeMs))
    }

    @Test
    fun `a new clock in the same boot session is trusted before its sync`() = runBlocking {
        assertTrue(TorneBexClock().sync())
        val restored = TorneBexClock()
        assertEquals(TimeSource.TRUSTED, restored.timeSource())
        assertNearMachineClock(restored.now().toEpochMilliseconds())
    }

    @Test
    fun `boot clock from proc on Linux`() {
        val reading = readBootClock()!!
        assertEquals(File("/proc/sys/kernel/random/boot_id").readText().trim(), reading.bootId)
        // /proc/uptime starts with seconds since boot as a decimal, e.g. 12.5 becomes 12_500 ms.
        val uptimeMs = (File("/proc/uptime").readText().substringBefore(' ').toDouble() * 1000).toLong()
        assertTrue(abs(reading.sinceBootMs - uptimeMs) < 1_000)
    }
}
