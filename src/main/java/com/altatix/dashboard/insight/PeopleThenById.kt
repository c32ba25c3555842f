package com.altatix.dashboard.insight

/** Orders by [base] first, then by the entries' keys, lowest first. */
class PeopleThenById<T>(
    private val base: Comparator<in T>,
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = base.compare(a, b)
        // base decides whenever it can; keys only break its ties.
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // Keys run ascending, a before b, unlike the usual descending base. Null keys come
            // first.
            compareValues(
                (a as Map.Entry<*, *>).key as Comparable<*>?,
                (b as Map.Entry<*, *>).key as Comparable<*>?,
            )
        }
    }
}
