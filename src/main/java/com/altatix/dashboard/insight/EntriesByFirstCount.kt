package com.altatix.dashboard.insight

/** Orders map entries by the first count in their value, highest first. */
class EntriesByFirstCount<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Each value must be a non-empty IntArray. Only index 0 counts, so entries with the same
        // first counter tie whatever follows.
        val first = ((b as Map.Entry<*, *>).value as IntArray)[0]
        val second = ((a as Map.Entry<*, *>).value as IntArray)[0]
        return compareValues(first, second)
    }
}
