package com.altatix.cache

import java.time.Duration

/** The caches of the app, each listed with its report and clearable by name. */
class CacheRegistry {
    private class Registered(val report: () -> CacheReport, val clear: () -> Unit)

    private val registered = LinkedHashMap<String, Registered>()

    fun register(name: String, report: () -> CacheReport, clear: () -> Unit) {
        synchronized(registered) { registered[name] = Registered(report, clear) }
    }

    fun register(name: String, cache: MemoryCache<*, *>): Unit =
        register(name, { cache.report(name) }, { cache.clear() })

    fun register(space: DiskSpace): Unit = register(space.name, space::report, space::clear)

    /** Each registered cache's report, in the order registered. */
    fun reports(): List<CacheReport> = synchronized(registered) { registered.values.toList() }.map { it.report() }

    /** Clears the cache registered as [name]; false when there is none. */
    fun clear(name: String): Boolean {
        val one = synchronized(registered) { registered[name] } ?: return false
        one.clear()
        return true
    }

    companion object {
        /** [duration] in words, as "10 minutes". */
        fun words(duration: Duration): String {
            val millis = duration.toMillis()
            val (count, unit) = UNITS.firstOrNull { (size, _) -> millis != 0L && millis % size == 0L }
                ?.let { (size, unit) -> millis / size to unit }
                ?: (millis to "millisecond")
            return if (count == 1L) "1 $unit" else "$count ${unit}s"
        }

        private val UNITS = listOf(
            86_400_000L to "day",
            3_600_000L to "hour",
            60_000L to "minute",
            1_000L to "second",
        )
    }
}
