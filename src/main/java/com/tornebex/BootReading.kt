package com.tornebex

/** A boot identity together with the monotonic milliseconds since that boot. */
class BootReading(
    val bootId: String,
    val sinceBootMs: Long,
)
