/*
 * Breaks ties of thenBy by entry key, ascending, so entries with equal values come out in key
 * order.
 */
package com.altatix.dashboard.team

class EntriesThenByKey<K : Comparable<K>, V>(
    private val thenBy: Comparator<Map.Entry<K, V>>
) : Comparator<Map.Entry<K, V>> {
    override fun compare(a: Map.Entry<K, V>, b: Map.Entry<K, V>): Int {
        val previousCompare = thenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.key, b.key)
    }
}
