package com.altatix.cache

/** What one registered cache holds. */
data class CacheReport(val name: String, val kind: String, val bytesHeld: Long, val itemsHeld: Long, val measured: String)
