package com.altatix.cache

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A bounded, expiring memory cache that loads each key once however many ask at once. Loads run
 * in [scope], which also runs the expiry.
 */
class MemoryCache<K : Any, V : Any>(private val scope: CoroutineScope, private val policy: MemoryPolicy) {
    class Stats(val loads: Long)

    /** One key's load, with when it was loaded and last used (nanoTime). */
    private class Entry<V>(val value: Deferred<V>, val loadedAt: Long, @Volatile var usedAt: Long)

    private val entries = ConcurrentHashMap<K, Entry<V>>()
    private val loads = AtomicLong()

    init {
        // The periodic sweep, only when something expires.
        val shortest = listOfNotNull(policy.idle, policy.maxAge).minOrNull()
        if (shortest != null) {
            val every = minOf(shortest, SWEEP).toMillis().coerceAtLeast(1)
            scope.launch {
                while (true) {
                    delay(every)
                    sweep()
                }
            }
        }
    }

    val stats: Stats get() = Stats(loads.get())

    /** The value held for [key], else what [load] gives, kept. */
    suspend fun get(key: K, load: suspend () -> V): V {
        var started = false
        val entry = entries.compute(key) { _, old ->
            val now = System.nanoTime()
            if (old != null && !expired(old, now)) {
                old.usedAt = now
                old
            } else {
                started = true
                Entry(scope.async(start = CoroutineStart.LAZY) { load() }, now, now)
            }
        }!!
        if (started) {
            loads.incrementAndGet()
            entry.value.start()
            trim()
        }
        try {
            return entry.value.await()
        } catch (e: Throwable) {
            // A failed load is not kept; a caller's own cancellation leaves the load running.
            if (entry.value.isCompleted) entries.remove(key, entry)
            throw e
        }
    }

    fun invalidate(key: K) {
        entries.remove(key)
    }

    /** What it holds, as the registry lists it. */
    internal fun report(name: String): CacheReport {
        val items = entries.size.toLong()
        val measured = buildList {
            add("at most ${policy.maxSize}")
            policy.idle?.let { add("idle ${CacheRegistry.words(it)}") }
            policy.maxAge?.let { add("max age ${CacheRegistry.words(it)}") }
        }.joinToString(" · ")
        return CacheReport(name, "memory", bytesHeld = items * ENTRY_BYTES, itemsHeld = items, measured = measured)
    }

    internal fun clear() {
        entries.clear()
    }

    /** Whether a loaded [entry] has lain unused or lived too long at [now]. */
    private fun expired(entry: Entry<V>, now: Long): Boolean {
        if (!entry.value.isCompleted) return false
        val idle = policy.idle
        val maxAge = policy.maxAge
        return (idle != null && now - entry.usedAt >= idle.toNanos()) ||
            (maxAge != null && now - entry.loadedAt >= maxAge.toNanos())
    }

    private fun sweep() {
        val now = System.nanoTime()
        entries.entries.removeIf { expired(it.value, now) }
    }

    /** Drops the least recently used entries while over the size cap. */
    private fun trim() {
        while (entries.size > policy.maxSize) {
            val oldest = entries.entries.minByOrNull { it.value.usedAt } ?: return
            entries.remove(oldest.key, oldest.value)
        }
    }

    private companion object {
        val SWEEP: Duration = Duration.ofMinutes(1)

        /** A rough size of one entry, for the report. */
        const val ENTRY_BYTES = 256L
    }
}
