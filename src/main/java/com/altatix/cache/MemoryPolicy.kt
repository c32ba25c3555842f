package com.altatix.cache

import java.time.Duration

/** How much a [MemoryCache] holds: at most [maxSize] entries, each dropped [idle] after its last use or [maxAge] after it was loaded. */
data class MemoryPolicy(val maxSize: Long, val idle: Duration? = null, val maxAge: Duration? = null)
