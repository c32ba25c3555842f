package com.altatix.dashboard.insight

/** Orders map entries by their value, highest first. */
class PeopleByCommits<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Reads b before a so the larger value sorts first. Null values sort last, and values must
        // be comparable with one another.
        val first = (b as Map.Entry<*, *>).value as Comparable<*>?
        val second = (a as Map.Entry<*, *>).value as Comparable<*>?
        return compareValues(first, second)
    }
}
