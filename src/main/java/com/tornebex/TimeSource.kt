package com.tornebex

/** Where a time reading came from: a trusted source, or the system clock as fallback. */
enum class TimeSource { TRUSTED, SYSTEM_FALLBACK }
