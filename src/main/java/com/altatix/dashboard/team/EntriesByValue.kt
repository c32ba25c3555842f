/*
 * Orders map entries by value, largest first, ignoring keys.
 */
package com.altatix.dashboard.team

class EntriesByValue<K, V : Comparable<V>> : Comparator<Map.Entry<K, V>> {
    override fun compare(a: Map.Entry<K, V>, b: Map.Entry<K, V>): Int = compareValues(b.value, a.value)
}
