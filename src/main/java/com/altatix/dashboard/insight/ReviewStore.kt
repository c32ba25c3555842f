package com.altatix.dashboard.insight

import com.altatix.cache.DiskCache
import com.altatix.cache.DiskPolicy
import com.altatix.cache.DiskSpace
import com.altatix.client.Json
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * Storage for reviews in one [DiskSpace], or in memory when there is none.
 */
class ReviewStore(private val space: DiskSpace?) {

    private val memory = ConcurrentHashMap<String, StoredReview>()

    /** A miss and an unreadable entry both read as null. */
    fun get(folder: String, key: String): StoredReview? {
        // Folder and key are joined by a newline, so distinct pairs collide only when one of them
        // contains a newline. This map lasts only as long as the store.
        if (space == null) return memory["$folder\n$key"]
        val raw = space.get(folder, key) ?: return null
        // An entry that no longer deserializes reads as a miss and is not removed here.
        return runCatching { Json.mapper.readValue(raw, StoredReview::class.java) }.getOrNull()
    }

    fun put(folder: String, key: String, review: StoredReview) {
        if (space == null) {
            memory["$folder\n$key"] = review
            return
        }
        space.put(folder, key, Json.mapper.writeValueAsBytes(review))
    }

    companion object {
        const val SPACE = "author-reviews"
        const val VERSION = 1

        /** Idle time given to the review space's disk policy. */
        val IDLE: Duration = Duration.ofDays(90)

        /** The disk space reviews are kept in. */
        fun space(cache: DiskCache): DiskSpace = cache.space(SPACE, VERSION, DiskPolicy(IDLE))
    }
}
