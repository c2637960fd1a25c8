package com.tornebex

/**
 * Estimates the instant the server's clock showed when the response arrived,
 * from the server's Date header and the measured round trip.
 *
 * The Date header has only one-second resolution, so half a second is added to
 * centre the estimate; half the round trip is added for the return leg.
 */
internal fun dateHeaderTimeAtReceiptMs(dateHeaderMs: Long, roundTripMs: Long): Long =
    dateHeaderMs + 500 + roundTripMs / 2
