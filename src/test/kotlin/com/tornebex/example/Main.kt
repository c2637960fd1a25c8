package com.tornebex.example

import com.tornebex.TorneBexClock
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking

/** Example caller: prints the clock's time source and time, syncs it, and prints them again beside the machine's clock. */
fun main() = runBlocking {
    val clock = TorneBexClock()
    // Before the sync, this can already be trusted if an earlier sync in this boot session was
    // saved.
    println("before sync: ${clock.timeSource()} ${clock.now()}")
    println("sync: ${clock.sync()}")
    println("after sync:  ${clock.timeSource()} ${clock.now()} (machine clock ${Clock.System.now()})")
}
