package com.altatix.cache

import java.time.Duration

/** Bounds of an [ExpiringCache]: at most [maxCount] entries and [maxBytes] in all, each kept for [ttl]. */
data class MemoryPolicy(val maxCount: Int, val ttl: Duration, val maxBytes: Long)
