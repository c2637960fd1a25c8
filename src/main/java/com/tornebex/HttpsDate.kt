package com.tornebex

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Host queried with a HEAD request for its Date header. */
private const val trustedHttpsUrl = "https://www.apple.com"

/** Interpolates the server's current instant from its HTTPS Date header. */
internal suspend fun fetchHttpsDateTimeMs(): Long = withContext(Dispatchers.IO) {
    val connection = URL(trustedHttpsUrl).openConnection() as HttpURLConnection
    try {
        connection.requestMethod = "HEAD"
        connection.useCaches = false
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.connect()
        // Timed only after connect(), so the handshake is excluded; reading responseCode sends the
        // HEAD and blocks until the status line arrives.
        val start = System.nanoTime()
        connection.responseCode
        val roundTripMs = (System.nanoTime() - start) / 1_000_000
        val dateHeaderMs = connection.getHeaderFieldDate("Date", 0L)
        // A missing or unparseable Date header yields the 0 default and throws here.
        check(dateHeaderMs > 0L) { "No Date header" }
        dateHeaderTimeAtReceiptMs(dateHeaderMs, roundTripMs)
    } finally {
        connection.disconnect()
    }
}

/** Awaits [primary]; on failure awaits [fallback] instead. Cancellation propagates unmasked. */
internal suspend fun <T> withFallback(primary: suspend () -> T, fallback: suspend () -> T): T =
    try {
        primary()
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (e: Exception) {
        fallback()
    }
