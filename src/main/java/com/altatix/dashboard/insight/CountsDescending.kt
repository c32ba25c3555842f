/*
 * Orders map entries by Int value, largest first, ignoring keys.
 */
package com.altatix.dashboard.insight

class CountsDescending : Comparator<Map.Entry<*, Int>> {
    override fun compare(a: Map.Entry<*, Int>, b: Map.Entry<*, Int>): Int =
        compareValues(b.value, a.value)
}
