package com.altatix.dashboard.insight

/** Orders map entries by their count, highest first. */
class EntriesByCount<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Reads b before a to sort descending. Throws ClassCastException unless both are entries
        // with Int values.
        val first = (b as Map.Entry<*, *>).value as Int
        val second = (a as Map.Entry<*, *>).value as Int
        return compareValues(first, second)
    }
}
