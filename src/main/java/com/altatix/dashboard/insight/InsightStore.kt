package com.altatix.dashboard.insight

import com.altatix.cache.DiskCache
import com.altatix.cache.DiskPolicy
import com.altatix.cache.DiskSpace
import com.altatix.client.Json

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * Stores generated insights per folder and key: in the disk [space] when one is given,
 * otherwise in an in-memory map.
 */
class InsightStore(private val space: DiskSpace?) {

    /** The in-memory fallback used when there is no disk space. */
    private val memory = ConcurrentHashMap<String, StoredInsights>()

    /** The stored insights for this folder and key, or null if absent or unreadable. */
    operator fun get(folder: String, key: String): StoredInsights? {
        // Folder and key are joined with a newline into one map key; put must build it the same
        // way.
        if (space == null) return memory["$folder\n$key"]
        val bytes = space.get(folder, key) ?: return null
        // Bytes that fail to parse as StoredInsights count as absent, so a damaged entry reads as
        // a miss instead of throwing.
        return runCatching { Json.mapper.readValue(bytes, StoredInsights::class.java) }.getOrNull()
    }

    /** Saves the insights under this folder and key. */
    fun put(folder: String, key: String, insights: StoredInsights) {
        if (space == null) {
            memory["$folder\n$key"] = insights
            return
        }
        // Stored as JSON bytes, the same form get parses back.
        space.put(folder, key, Json.mapper.writeValueAsBytes(insights))
    }

    companion object {
        /** How long an unread entry is kept before the disk cache removes it. */
        val IDLE: Duration = Duration.ofDays(90)

        /** The cache space's format version. */
        const val VERSION = 1

        /** The cache space's name. */
        const val SPACE = "author-insights"

        /** The disk space for these insights within [cache]. */
        fun space(cache: DiskCache): DiskSpace =
            cache.space(SPACE, VERSION, DiskPolicy(IDLE))
    }
}
