package com.tornebex

/**
 * True once system wall-clock progress exceeds the elapsed monotonic time by
 * more than a 2s floor plus 0.1% of the elapsed interval.
 */
internal fun systemClockRanAhead(elapsedMs: Long, systemElapsedMs: Long): Boolean =
    systemElapsedMs - elapsedMs > 2000 + elapsedMs / 1000
