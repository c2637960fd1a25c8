package com.tornebex

import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.net.ntp.NTPUDPClient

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
actual fun readBootClock(): BootReading? {
    val os = System.getProperty("os.name").orEmpty().lowercase()
    return try {
        when {
            os.startsWith("mac") -> readMacBootClock()
            os.startsWith("linux") -> readLinuxBootClock()
            else -> null
        }
    } catch (e: Exception) {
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
    if (!process.waitFor(SYSCTL_TIMEOUT_SECS, TimeUnit.SECONDS) || process.exitValue() != 0) return null

    val boot = MAC_BOOT_TIME.find(lines.getOrElse(0) { "" }) ?: return null
    val bootId = lines.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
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
    val uptime = File("/proc/uptime").readText().substringBefore(' ').toDouble()
    return BootReading(bootId, (uptime * 1000).toLong())
}

// Bounded timeout so a slow or filtered NTP path cannot hang the query.
private val NTP_TIMEOUT = Duration.ofSeconds(5)
actual suspend fun queryNtpServer(): Long = withContext(Dispatchers.IO) {
    val host = InetAddress.getByName("pool.ntp.org")
    val client = NTPUDPClient()
    try {
        client.defaultTimeout = NTP_TIMEOUT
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
        client.close()
    }
}

// Server transmit time plus half of the network round trip (excluding server processing), never negative.
fun ntpTimeAtReceiptMs(serverReceiveMs: Long, serverTransmitMs: Long, roundTripMs: Long): Long {
    val serverProcessingMs = serverTransmitMs - serverReceiveMs
    val oneWayMs = ((roundTripMs - serverProcessingMs) / 2).coerceAtLeast(0L)
    return serverTransmitMs + oneWayMs
}
